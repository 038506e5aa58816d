// Stand-in for React Native's ReactProp annotation.
package com.facebook.react.uimanager.annotations

@Target(AnnotationTarget.FUNCTION)
annotation class ReactProp(val name: String)
