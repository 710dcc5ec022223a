/*
 * Builds Sceneform ModelRenderables from hand-made vertex and index lists for three shapes: a
 * single triangle, an axis-aligned box and a four-sided pyramid. Each method takes the same path.
 * It lays out Vertex objects with a position, normal and UV, writes triangle indices that point
 * into that list, and wraps them in one Submesh with the given material. It then puts that submesh
 * in a RenderableDefinition and builds a ModelRenderable. The build yields a future that each
 * method waits on with get(), so the calling thread blocks until the renderable is ready. Nothing
 * is kept between calls, so the methods can be called in any order.
 */
package com.garlenex.fourSecure.models.ar

import com.google.ar.sceneform.math.Vector3
import com.google.ar.sceneform.rendering.Material
import com.google.ar.sceneform.rendering.ModelRenderable
import com.google.ar.sceneform.rendering.RenderableDefinition
import com.google.ar.sceneform.rendering.RenderableDefinition.Submesh
import com.google.ar.sceneform.rendering.ShapeFactory
import com.google.ar.sceneform.rendering.Vertex
import com.google.ar.sceneform.rendering.Vertex.UvCoordinate
import com.google.ar.sceneform.utilities.AndroidPreconditions

import java.util.ArrayList
import java.util.concurrent.ExecutionException

object ARCustomShapeFactory {
    private val TAG = ShapeFactory::class.java.simpleName
    
    /**
     * Builds one triangle from the three points, with every vertex using the up direction as its
     * normal, whichever way the points actually face. The vertices sit at indices 0, 1 and 2 in
     * argument order, and the indices below refer to those positions, so reordering the vertex
     * list changes both the UV mapping and which winding faces which side.
     */
    fun makeTriangle(point1 : Vector3, point2 : Vector3, point3 : Vector3, material : Material?): ModelRenderable {
        val normal = Vector3.up()
        // point1 gets the top middle of the texture, point2 the lower right corner (uv2) and
        // point3 the lower left corner (uv1).
        val uv0 = UvCoordinate(0.5f, 1.0f)
        val uv1 = UvCoordinate(0.0f, 0.0f)
        val uv2 = UvCoordinate(1.0f, 0.0f)
    
        val vertices = ArrayList(listOf(
            Vertex.builder()
                .setPosition(point1)
                .setNormal(normal)
                .setUvCoordinate(uv0)
                .build(),
            Vertex.builder()
                .setPosition(point2)
                .setNormal(normal)
                .setUvCoordinate(uv2)
                .build(),
            Vertex.builder()
                .setPosition(point3)
                .setNormal(normal)
                .setUvCoordinate(uv1)
                .build()
        ))
    
        // The triangle is added with both windings so it is visible from either side.
        val triangleIndices = ArrayList<Int>(6)
        // 0,2,1 is one winding and 0,1,2 the reverse, and both reuse the same three vertices, so
        // six indices describe the two-sided triangle with no duplicated vertex.
        triangleIndices.add(0)
        triangleIndices.add(2)
        triangleIndices.add(1)
        triangleIndices.add(0)
        triangleIndices.add(1)
        triangleIndices.add(2)
    
        // One submesh covers all indices, and the material is passed on unchanged, null included.
        val submesh = Submesh.builder().setTriangleIndices(triangleIndices).setMaterial(material).build()
    
        val renderableDefinition =
            RenderableDefinition.builder()
                .setVertices(vertices)
                .setSubmeshes(listOf(submesh)).build()
    
        // build() starts creating the renderable and returns a future; the result only exists once
        // get() below completes.
        var renderableFuture = ModelRenderable.builder().setSource(renderableDefinition).build()
    
        // get() blocks until creation ends, and an interrupt or a failure inside it is rethrown as
        // an AssertionError carrying the cause, so callers get an Error rather than a checked
        // exception.
        try {
            return renderableFuture.get()
        } catch (ex : InterruptedException) {
            throw AssertionError("Error creating renderable.", ex)
        } catch (ex : ExecutionException) {
            throw AssertionError("Error creating renderable.", ex)
        }
    }
    
    /**
     * Creates a 3d cube.
     */
    fun makeCube(size: Vector3, center: Vector3?, material: Material?): ModelRenderable {
        AndroidPreconditions.checkMinAndroidApiLevel()
        // Each corner is center plus or minus half the size on each axis; for size (2, 4, 6) and
        // center (0, 0, 0), halfSize is (1, 2, 3) and frontTopLeft lands at (-1, -2, 3).
        val halfSize = size.scaled(0.5f)
    
        // These first four corners all use -halfSize.y and so lie on the bottom face of the box;
        // the four ...Edge corners further down use +halfSize.y and form the top face.
        val frontTopLeft = Vector3.add(center, Vector3(-halfSize.x, -halfSize.y, halfSize.z))
    
        val frontBottomRight = Vector3.add(center, Vector3(halfSize.x, -halfSize.y, halfSize.z))
    
        val backBottomRight = Vector3.add(center, Vector3(halfSize.x, -halfSize.y, -halfSize.z))
    
        val backTopLeft = Vector3.add(center, Vector3(-halfSize.x, -halfSize.y, -halfSize.z))
    
        val frontTopLeftEdge = Vector3.add(center, Vector3(-halfSize.x, halfSize.y, halfSize.z))
        val frontTopRightEdge = Vector3.add(center, Vector3(halfSize.x, halfSize.y, halfSize.z))
    
        val backTopRightEdge = Vector3.add(center, Vector3(halfSize.x, halfSize.y, -halfSize.z))
    
        val backTopLeftEdge = Vector3.add(center, Vector3(-halfSize.x, halfSize.y, -halfSize.z))
    
        // Normals pointing outwards from the six faces of the cube.
        val upNormal = Vector3.up()
        // Each face uses a single axis direction for all four of its vertices, so lighting is flat
        // across a face and changes sharply at its edges.
        val downNormal = Vector3.down()
        val forwardNormal = Vector3.forward()
        val backNormal = Vector3.back()
        val leftNormal = Vector3.left()
        val rightNormal = Vector3.right()
    
        // Defining UV coordinates for the vertices of a face of the cube.
        val ll = UvCoordinate(0.0f, 0.0f)
        // Every face assigns these in the order ul, ur, lr, ll to its four vertices, so the whole
        // texture is stretched once over each face.
        val lr = UvCoordinate(1.0f, 0.0f)
        val ul = UvCoordinate(0.0f, 1.0f)
        val ur = UvCoordinate(1.0f, 1.0f)
    
        // Since different vertices are used for different faces, a vertex for each corner of the cube for
    // each of the 6 faces is needed. Each vertex is also assigned a normal pointing 'outwards' from
    // the face to which it originally belonged. A UV coordinate is also assigned to the vertices
    // according to their position on the face. In this case, in all faces the bottom right corner is
    // treated as (1.0, 0.0).
        val vertices = ArrayList(listOf(
            // Down.
            Vertex.builder().setPosition(frontTopLeft).setNormal(downNormal).setUvCoordinate(ul).build()
            ,
            Vertex.builder().setPosition(frontBottomRight).setNormal(downNormal).setUvCoordinate(ur).build()
            ,
            Vertex.builder().setPosition(backBottomRight).setNormal(downNormal).setUvCoordinate(lr).build()
            ,
            Vertex.builder().setPosition(backTopLeft).setNormal(downNormal).setUvCoordinate(ll).build()
            ,
            // Left.
            Vertex.builder().setPosition(backTopLeftEdge)
                .setNormal(leftNormal).setUvCoordinate(ul).build()
            ,
            Vertex.builder().setPosition(frontTopLeftEdge)
                .setNormal(leftNormal).setUvCoordinate(ur).build()
            ,
            Vertex.builder().setPosition(frontTopLeft)
                .setNormal(leftNormal).setUvCoordinate(lr).build()
            ,
            Vertex.builder().setPosition(backTopLeft)
                .setNormal(leftNormal).setUvCoordinate(ll).build()
            ,
            // Forward.
            Vertex.builder().setPosition(frontTopLeftEdge)
                .setNormal(forwardNormal).setUvCoordinate(ul).build(),
        
            Vertex.builder().setPosition(frontTopRightEdge)
                .setNormal(forwardNormal).setUvCoordinate(ur).build(),
        
            Vertex.builder().setPosition(frontBottomRight)
                .setNormal(forwardNormal).setUvCoordinate(lr).build(),
        
            Vertex.builder().setPosition(frontTopLeft)
                .setNormal(forwardNormal).setUvCoordinate(ll).build(),
            // Back.
            Vertex.builder().setPosition(backTopRightEdge)
                .setNormal(backNormal).setUvCoordinate(ul).build(),
        
            Vertex.builder().setPosition(backTopLeftEdge)
                .setNormal(backNormal).setUvCoordinate(ur).build(),
        
            Vertex.builder().setPosition(backTopLeft)
                .setNormal(backNormal).setUvCoordinate(lr).build(),
        
            Vertex.builder().setPosition(backBottomRight)
                .setNormal(backNormal).setUvCoordinate(ll).build(),
            // Right.
            Vertex.builder().setPosition(frontTopRightEdge)
                .setNormal(rightNormal).setUvCoordinate(ul).build(),
        
            Vertex.builder().setPosition(backTopRightEdge)
                .setNormal(rightNormal).setUvCoordinate(ur).build(),
        
            Vertex.builder().setPosition(backBottomRight)
                .setNormal(rightNormal).setUvCoordinate(lr).build(),
        
            Vertex.builder().setPosition(frontBottomRight)
                .setNormal(rightNormal).setUvCoordinate(ll).build(),
            // Up.
            Vertex.builder().setPosition(backTopLeftEdge)
                .setNormal(upNormal).setUvCoordinate(ul).build(),
        
            Vertex.builder().setPosition(backTopRightEdge)
                .setNormal(upNormal).setUvCoordinate(ur).build(),
        
            Vertex.builder().setPosition(frontTopRightEdge)
                .setNormal(upNormal).setUvCoordinate(lr).build(),
        
            Vertex.builder().setPosition(frontTopLeftEdge)
                .setNormal(upNormal).setUvCoordinate(ll).build()
        ))
    
        // 6 faces with 4 triangles per face (each half of a face in both windings) and the indices
// for each triangle referencing into the vertices above.
        val triangleIndices = ArrayList<Int>(6 * 4 * 3)
        // Face f owns vertices 4f to 4f+3 in the list above. For f = 2, the forward face with
        // vertices 8 to 11, the loop adds 11,10,9 and 9,8,11, covering the quad across the 9–11
        // diagonal in one winding. It then adds 8,9,10 and 10,11,8, covering it across the 8–10
        // diagonal in the opposite winding. Six faces of 12 indices each fill the 72 slots
        // reserved above.
        for (face  in  0 until  6) {
            triangleIndices.add(4 * face + (3))
            triangleIndices.add(4 * face + (2))
            triangleIndices.add(4 * face + (1))
            triangleIndices.add(4 * face + (1))
            triangleIndices.add(4 * face)
            triangleIndices.add(4 * face + (3))
            triangleIndices.add(4 * face)
            triangleIndices.add(4 * face + (1))
            triangleIndices.add(4 * face + (2))
            triangleIndices.add(4 * face + (2))
            triangleIndices.add(4 * face + (3))
            triangleIndices.add(4 * face)
        }
    
        // All six faces share one submesh and so one material.
        val submesh = Submesh.builder().setTriangleIndices(triangleIndices).setMaterial(material).build()
    
        val renderableDefinition =
            RenderableDefinition.builder().setVertices(vertices).setSubmeshes(listOf(submesh)).build()
    
        val renderableFuture = (ModelRenderable.builder().setSource(renderableDefinition) as ModelRenderable.Builder).build()
    
        // Same blocking wait and error wrapping as in makeTriangle.
        return try {
            renderableFuture.get()
        } catch (ex: InterruptedException) {
            throw AssertionError("Error creating renderable.", ex)
        } catch (ex: ExecutionException) {
            throw AssertionError("Error creating renderable.", ex)
        }
    }
    
    /**
     * Creates a 3d square pyramid.
     */
    fun makeSquarePyramid(apexPoint: Vector3, point1: Vector3, point2: Vector3, point3: Vector3, point4: Vector3, material: Material?): ModelRenderable {
        // Normals for the 4 triangle faces of the pyramid.
        val normal0 = Vector3.forward()
        // Each face takes one fixed axis direction as its normal rather than one computed from its
        // points: the point1–point2 face gets forward, point2–point3 right, point3–point4 back and
        // point4–point1 left.
        val normal1 = Vector3.back()
        val normal2 = Vector3.left()
        val normal3 = Vector3.right()
    
        // Defining UV coordinates for the vertices of a triangular face of the square pyramid.
        val apex = UvCoordinate(0.5f, 1.0f)
        // On every side the apex maps to the top middle of the texture, the face's first base
        // point to the lower left and its second base point to the lower right.
        val ll = UvCoordinate(0.0f, 0.0f)
        val lr = UvCoordinate(1.0f, 0.0f)
    
        // Each triangular face gets its own vertices, which allows for hard edges.
        val vertices = ArrayList(listOf(
            Vertex.builder()
                .setPosition(apexPoint)
                .setNormal(normal0)
                .setUvCoordinate(apex)
                .build(),
            Vertex.builder()
                .setPosition(point1)
                .setNormal(normal0)
                .setUvCoordinate(ll)
                .build(),
            Vertex.builder()
                .setPosition(point2)
                .setNormal(normal0)
                .setUvCoordinate(lr)
                .build(),
            Vertex.builder()
                .setPosition(apexPoint)
                .setNormal(normal3)
                .setUvCoordinate(apex)
                .build(),
            Vertex.builder()
                .setPosition(point2)
                .setNormal(normal3)
                .setUvCoordinate(ll)
                .build(),
            Vertex.builder()
                .setPosition(point3)
                .setNormal(normal3)
                .setUvCoordinate(lr)
                .build(),
            Vertex.builder()
                .setPosition(apexPoint)
                .setNormal(normal1)
                .setUvCoordinate(apex)
                .build(),
            Vertex.builder()
                .setPosition(point3)
                .setNormal(normal1)
                .setUvCoordinate(ll)
                .build(),
            Vertex.builder()
                .setPosition(point4)
                .setNormal(normal1)
                .setUvCoordinate(lr)
                .build(),
            Vertex.builder()
                .setPosition(apexPoint)
                .setNormal(normal2)
                .setUvCoordinate(apex)
                .build(),
            Vertex.builder()
                .setPosition(point4)
                .setNormal(normal2)
                .setUvCoordinate(ll)
                .build(),
            Vertex.builder()
                .setPosition(point1)
                .setNormal(normal2)
                .setUvCoordinate(lr)
                .build()))
    
        // Each of the 4 faces is added in both windings so it is visible from either side.
        val triangleIndices = ArrayList<Int>(4 * 3 * 2)
        // Face f owns vertices 3f to 3f+2, the apex followed by two base points. For f = 1 the
        // loop adds 3,5,4 and then 3,4,5, the apex with point2 and point3 in both windings. Four
        // faces of six indices give 24, and only these four sides are meshed, so no triangles span
        // point1 to point4 as a base.
        for (face  in  0 until  4) {
            triangleIndices.add(3 * face)
            triangleIndices.add(3 * face + (2))
            triangleIndices.add(3 * face + (1))
            triangleIndices.add(3 * face)
            triangleIndices.add(3 * face + (1))
            triangleIndices.add(3 * face + (2))
        }
    
        // One submesh holds all four sides with the given material.
        val submesh = Submesh.builder().setTriangleIndices(triangleIndices).setMaterial(material).build()
    
        val renderableDefinition =
            RenderableDefinition.builder().setVertices(vertices).setSubmeshes(listOf(submesh)).build()
    
        val renderableFuture = (ModelRenderable.builder().setSource(renderableDefinition) as ModelRenderable.Builder).build()
    
        // Blocks on the future and wraps failures exactly as the other two methods do.
        return try {
            renderableFuture.get()
        } catch (ex: InterruptedException) {
            throw AssertionError("Error creating renderable.", ex)
        } catch (ex: ExecutionException) {
            throw AssertionError("Error creating renderable.", ex)
        }
    }
}
