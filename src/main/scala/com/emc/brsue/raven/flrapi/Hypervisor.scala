/*
 * Wraps a single host string as a typed case class value.
 */
package com.emc.brsue.raven.flrapi

case class Hypervisor(hvHost: String)
