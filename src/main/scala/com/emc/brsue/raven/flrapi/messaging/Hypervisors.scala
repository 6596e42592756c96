/*
 * Defines a field-less request message and its response, which carries hypervisor names as a list
 * of strings.
 */
package com.emc.brsue.raven.flrapi.messaging

case class Hypervisors(hypervisors: List[String]) extends FlrResponseMessage

object Hypervisors extends FlrMessageCompanion[Hypervisors]

case class HypervisorsRequest() extends FlrRequestMessage

object HypervisorsRequest extends FlrMessageCompanion[HypervisorsRequest]
