package net.peldenex.pubsub

import java.util.TreeMap

/**
 * A central store for [PubSubHub]s.
 */
internal class PubSubHubStore {
    companion object {
        /**
         * Store hubs only live in this one instance's map.
         */
        private val singleton = PubSubHubStore()

        /**
         * Provides a [PubSubHub] instance with the specified [forHubId]. If an instance does not already exist of has
         * not already been created then a new one is created. If [forHubId] is `null` then [PubSubHub.mainHub] is
         * returned and will have a consistent ID of "b1012612-0825-4eb2-aa3d-b8d6b227a96c".
         *
         * Note: This entire class is a singleton. This fuction is here simply to make accessing it easier.
         */
        fun getPubSubHub(forHubId: String? = null): PubSubHub {
            return singleton.getPubSubHub(forHubId)
        }

        /**
         * Removes the [PubSubHub] with the specified [hubId]
         *
         * Note: This entire class is a singleton. This fuction is here simply to make accessing it easier.
         */
        fun remove(hubId: String) {
            singleton.remove(hubId)
        }

        /**
         * Removes all hubs from the store.
         *
         * Note: This entire class is a singleton. This fuction is here simply to make accessing it easier.
         */
        fun removeAll() {
            singleton.removeAll()
        }
    }

    private val idToInstanceMap = TreeMap<String, PubSubHub>()

    @Synchronized private fun getPubSubHub(forHubId: String?): PubSubHub {
        // The main hub is never put in the map, so remove and removeAll never affect it. Asking
        // for its id always returns mainHub.
        if (forHubId == null || forHubId == PubSubHub.mainHub.hubId) {
            return PubSubHub.mainHub
        }

        // The same id gives back the same hub until it is removed. After that, a new hub with no
        // subscriptions is created.
        if (!idToInstanceMap.containsKey(forHubId)) {
            //Doesn't exist. Create a new one
            val pubSubHub = PubSubHub(forHubId)
            // Only hubs created here are stored. A hub built directly with the constructor is not
            // in the store, even if it has the same id.
            idToInstanceMap[forHubId] = pubSubHub
            return pubSubHub
        } else {
            //Return the existing one
            return idToInstanceMap[forHubId]!!
        }
    }

    @Synchronized private fun remove(hubId: String) {
        idToInstanceMap.remove(hubId)
    }

    @Synchronized private fun removeAll() {
        idToInstanceMap.clear()
    }
}
