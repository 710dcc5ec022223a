// Stand-in for Restring (dev.b3nedikt.restring:restring 5.x, not served): replaces the app's
// string resources at run time with strings put in by the app (the translations downloaded from
// the server). Only the members the app calls: init, putStrings, wrapContext.
package dev.b3nedikt.restring

import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Resources
import java.lang.ref.WeakReference
import java.util.Locale
import java.util.WeakHashMap

object Restring {

    private val sStrings = HashMap<Locale, HashMap<String, CharSequence>>()

    // One wrapping Resources per base Resources, so repeated wrapContext calls share it.
    private val sResources = WeakHashMap<Resources, WeakReference<Resources>>()

    var application: Application? = null
        private set

    fun init(application: Application) {
        this.application = application
    }

    /**
     * Adds (or replaces) strings for a locale; the keys are the resource names (e.g. "v2_ok").
     */
    fun putStrings(locale: Locale, strings: Map<String, CharSequence>) {
        synchronized(sStrings) {
            sStrings.getOrPut(locale) { HashMap() }.putAll(strings)
        }
    }

    /**
     * A context whose resources answer string lookups with the put strings of the context's
     * locale (an exact match first, then the language alone); other lookups go to base.
     */
    fun wrapContext(base: Context): Context = RestringContextWrapper(base)

    internal fun getString(locale: Locale, name: String): CharSequence? {
        synchronized(sStrings) {
            sStrings[locale]?.get(name)?.let { return it }
            return sStrings[Locale(locale.language)]?.get(name)
                ?: sStrings.entries.firstOrNull { it.key.language == locale.language }?.value?.get(name)
        }
    }

    private class RestringContextWrapper(base: Context) : ContextWrapper(base) {
        private val mResources: Resources by lazy {
            val baseResources = base.resources
            synchronized(sResources) {
                sResources[baseResources]?.get() ?: RestringResources(baseResources).also {
                    sResources[baseResources] = WeakReference(it)
                }
            }
        }

        override fun getResources(): Resources = mResources
    }

    @Suppress("DEPRECATION")
    private class RestringResources(private val base: Resources) :
        Resources(base.assets, base.displayMetrics, base.configuration) {

        private fun putString(id: Int): CharSequence? {
            val name = try {
                base.getResourceEntryName(id)
            } catch (e: NotFoundException) {
                return null
            }
            val locale = base.configuration.locales.get(0) ?: Locale.getDefault()
            return Restring.getString(locale, name)
        }

        override fun getText(id: Int): CharSequence = putString(id) ?: base.getText(id)

        override fun getText(id: Int, def: CharSequence?): CharSequence? =
            putString(id) ?: base.getText(id, def)

        override fun getString(id: Int): String = getText(id).toString()

        override fun getString(id: Int, vararg formatArgs: Any?): String =
            String.format(base.configuration.locales.get(0) ?: Locale.getDefault(), getString(id), *formatArgs)
    }
}
