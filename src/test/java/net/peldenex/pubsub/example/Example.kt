/*
 * Shows a caller wiring itself to the main hub. The subscriber registers for its own topics of
 * interest, a monitor is added, three messages are sent, and then both are taken off again. The
 * queued topic has no subscriber, so the monitor prints a failure for it.
 */
package net.peldenex.pubsub.example

import net.peldenex.pubsub.PubSubBaseMessage
import net.peldenex.pubsub.PubSubHub
import net.peldenex.pubsub.PubSubMessage
import net.peldenex.pubsub.PubSubMessageSendingMonitor
import net.peldenex.pubsub.PubSubSubscriber
import net.peldenex.pubsub.PubSubTopic

/**
 * The topics of a small job runner.
 */
object JobStatusTopic {
    val Complete = PubSubTopic("job.complete")
    val Failed = PubSubTopic("job.failed")
}

/**
 * A caller's subscriber: it prints each message that it receives.
 */
class ExampleSubscriber : PubSubSubscriber {
    override val topicsOfInterest = setOf(JobStatusTopic.Complete, JobStatusTopic.Failed)

    override fun didReceive(message: PubSubMessage): Boolean {
        println("subscriber received: $message")
        return true
    }

    /**
     * Subscribes this object to each topic in topicsOfInterest on the main hub, so main calls it
     * before sending.
     */
    override fun setUpSubscriptions() = PubSubHub.add(this)
}

/**
 * A caller's monitor: it prints what the hub reports.
 */
class ExampleMonitor : PubSubMessageSendingMonitor {
    override fun didSend(message: PubSubMessage, toSubscriber: PubSubSubscriber, inSeconds: Double) {
        println("monitor: sent '${message.topic.id}' in $inSeconds s")
    }

    override fun didFailToSend(message: PubSubMessage, toSubscriber: PubSubSubscriber?, dueToException: Exception?) {
        // toSubscriber is null when no one listens to the topic, as with job.queued in main.
        println("monitor: failed to send '${message.topic.id}' to ${toSubscriber ?: "no subscriber"}")
    }
}

fun main() {
    val subscriber = ExampleSubscriber()
    subscriber.setUpSubscriptions()
    PubSubHub.addMessageSendingMonitor(ExampleMonitor())
    println(PubSubHub.mainHub)

    PubSubHub.sendBasicMessage(JobStatusTopic.Complete)
    PubSubBaseMessage(JobStatusTopic.Failed, "job-42", mapOf("reason" to "disk full")).sendViaMainHub()
    PubSubHub.sendBasicMessage(PubSubTopic("job.queued"))

    // Removing the subscriber and the monitor leaves the main hub empty, which the last print
    // shows.
    PubSubHub.remove(subscriber)
    PubSubHub.removeMessageSendingMonitor()
    println(PubSubHub.mainHub)
}
