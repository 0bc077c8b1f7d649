package app.factories

/**
 * Marks what ResettableInstance may hand out: the managers that load their own data.
 */
interface Loadable
