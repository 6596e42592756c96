/*
 * Pairs a path string with a URL as one immutable value.
 */
package com.emc.brsue.raven.flrapi

import java.net.URL

case class VmRecoveryLink(path: String, url: URL)
