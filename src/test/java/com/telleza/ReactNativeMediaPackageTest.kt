/*
 * Checks that the package registers exactly one native module named "ReactNativeMedia" and one
 * view manager named "AndroidVideoThumbnail", which the other tests' single() casts rely on.
 */
package com.telleza

import com.facebook.react.bridge.ReactApplicationContext
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ReactNativeMediaPackageTest {
    @Test
    fun registersModuleAndViewManager() {
        val context = ReactApplicationContext(RuntimeEnvironment.getApplication())
        val reactPackage = ReactNativeMediaPackage()

        assertEquals(listOf("ReactNativeMedia"), reactPackage.createNativeModules(context).map { it.getName() })
        assertEquals(listOf("AndroidVideoThumbnail"), reactPackage.createViewManagers(context).map { it.getName() })
    }
}
