/*
 * Tests the caller and argument checks of StorageMountService through its AIDL stub, bound
 * in-process. ShadowBinder fixes the calling uid, and the shadow package manager maps that uid to
 * a package name and gives packages signatures. The checks are met one at a time: an unknown uid,
 * a name that is not allowed, an allowed name under a different certificate from the app's own,
 * then an invalid path or timeout. Only then are real sm runs expected, whose exit status and
 * timeout come back as results.
 */
package com.prinetix.touchpomarketplace.install

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Process
import com.prinetix.touchpomarketplace.IStorageMountService
import com.prinetix.touchpomarketplace.IStorageMountService.RESULT_INVALID_PATH
import com.prinetix.touchpomarketplace.IStorageMountService.RESULT_INVALID_TIMEOUT
import com.prinetix.touchpomarketplace.IStorageMountService.RESULT_OK
import com.prinetix.touchpomarketplace.IStorageMountService.RESULT_PACKAGE_NOT_ALLOWED
import com.prinetix.touchpomarketplace.IStorageMountService.RESULT_TIMEOUT
import com.prinetix.touchpomarketplace.IStorageMountService.RESULT_UNKNOWN_PACKAGE
import com.prinetix.touchpomarketplace.service.StorageMountService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBinder

@RunWith(RobolectricTestRunner::class)
class StorageMountServiceTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun bind(): IStorageMountService {
        val intent = Intent().setClassName(app, StorageMountService::class.java.name)
        // asInterface on a binder from the same process returns the stub itself, so calls run
        // directly on the service.
        return IStorageMountService.Stub.asInterface(
            Robolectric.buildService(StorageMountService::class.java, intent).create().get().onBind(intent))
    }

    /**
     * Maps CALLER_UID to the given package name.
     */
    private fun callerIs(name: String?) = shadowOf(app.packageManager).setNameForUid(CALLER_UID, name)

    private fun installed(name: String, signature: String) = shadowOf(app.packageManager).installPackage(
        PackageInfo().apply { packageName = name; signatures = arrayOf(Signature(signature)) })

    @Test
    fun mountAndUnmountCheckTheCallerAndArgumentsAndRunSm() {
        val service = bind()
        // Unique names: sm keeps its state in /tmp/sm-state across runs.
        val volume = "/mnt/media_rw/test-${Process.myPid()}-${System.nanoTime()}"
        ShadowBinder.setCallingUid(CALLER_UID)
        // No name is mapped to the uid yet, so the caller is unknown.
        assertEquals(RESULT_UNKNOWN_PACKAGE, service.mountDevice(volume, 5_000))
        callerIs("com.example.pos")
        assertEquals(RESULT_PACKAGE_NOT_ALLOWED, service.mountDevice(volume, 5_000))
        assertEquals(RESULT_PACKAGE_NOT_ALLOWED, service.unmountDevice(volume, 5_000))
        // Gives the app its own signature, which an allowed caller must share.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(Signature("0a0b"))
        installed("com.dotypos.other", "0c0d")
        callerIs("com.dotypos.other")
        assertEquals("an allowed name under another certificate", RESULT_PACKAGE_NOT_ALLOWED, service.mountDevice(volume, 5_000))
        installed("com.dotypos.pos", "0a0b")
        callerIs("com.dotypos.pos")
        assertEquals(RESULT_INVALID_PATH, service.mountDevice(null, 5_000))
        // A timeout of zero or below is rejected before sm runs.
        assertEquals(RESULT_INVALID_TIMEOUT, service.mountDevice(volume, 0))
        assertEquals(RESULT_INVALID_TIMEOUT, service.unmountDevice(volume, -1))

        assertEquals(RESULT_OK, service.mountDevice(volume, 20_000))
        assertEquals(RESULT_OK, service.unmountDevice(volume, 20_000))
        // An empty path passes the argument checks, and sm's exit status is returned as the
        // result.
        assertEquals("sm's own exit status for a volume it rejects", 1, service.mountDevice("", 20_000))
        // A 1 ms limit ends before sm returns.
        assertEquals(RESULT_TIMEOUT, service.mountDevice("$volume-slow", 1))
    }

    private companion object {
        const val CALLER_UID = 10_123
    }
}
