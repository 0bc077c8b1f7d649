package com.dalrovia.commons.loading

/**
 * Loading of data did not complete, for example it timed out or gave no result.
 */
class LoadingFailureException : Exception("Loading failed")
