/*
 * Abstracts the backend: each method builds the sender or receiver for one route, and Messaging
 * delegates to it.
 */
package com.emc.brsue.raven.messaging

trait MessagingFactory {
  def messageSender(route: String): MessageSender
  def messageRpcSender(route: String, replyRoute: Option[String], awaitReply: Boolean): MessageRpcSender
  def messageReceiver(route: String): MessageReceiver
  def messageRpcReceiver(route: String): MessageRpcReceiver
}
