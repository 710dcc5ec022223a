package com.garlenex.fourSecure.eventTab

import androidx.fragment.app.Fragment
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.models.Event

/**
 * Hosts EventDetailFragment for the event whose id comes in the "event_id" extra. The events are
 * those of the last list EventsFragment received (see rememberEvents); an id not among them
 * closes the screen.
 */
class EventDetailActivity : SingleFragmentActivity() {

    override fun createFragment(): Fragment {
        val event = sEvents[intent.getStringExtra(EXTRA_EVENT_ID)]
        if (event == null) {
            finish()
            return Fragment()
        }
        val fragment = EventDetailFragment.newInstance()
        fragment.setEvent(event)
        return fragment
    }

    companion object {
        const val EXTRA_EVENT_ID = "event_id"

        private val sEvents = HashMap<String, Event>()

        /** Keeps the events of the list on screen, by id, for the detail screen to look up. */
        @Synchronized
        fun rememberEvents(events: List<Event>) {
            sEvents.clear()
            for (event in events) {
                sEvents[event.mID] = event
            }
        }
    }
}
