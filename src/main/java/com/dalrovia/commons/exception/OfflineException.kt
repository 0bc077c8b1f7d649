package com.dalrovia.commons.exception

import java.io.IOException

/**
 * No network is available for the call. An IOException, so handlers that catch I/O failures also
 * catch it.
 */
class OfflineException : IOException("No network connection available")
