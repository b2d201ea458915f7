package site.alrevo.app

/**
 * github and x may be null; the other fields are always set.
 */
private class Person(val name: String, val work: String, val share: String, val github: String?, val x: String?)
