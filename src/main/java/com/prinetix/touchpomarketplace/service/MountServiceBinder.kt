/*
 * Lets approved apps mount or unmount a storage volume by running the sm command-line tool. Both
 * entry points check the caller, path and timeout in the same order. They then run sm with the
 * path as its own argument and wait with a polling timeout. Finally they confirm the outcome by
 * reading sm list-volumes. Every outcome comes back as an int code, and unexpected errors are
 * reported to Bugsnag rather than thrown.
 */
package com.prinetix.touchpomarketplace.service

import android.content.pm.PackageManager
import android.os.Binder
import com.bugsnag.android.Bugsnag
import com.prinetix.touchpomarketplace.IStorageMountService
import com.prinetix.touchpomarketplace.appContext
import com.prinetix.touchpomarketplace.packageManager
import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.concurrent.TimeUnit
import timber.log.Timber

class MountServiceBinder: IStorageMountService.Stub() {
    public companion object {
        /**
         * These are matched with startsWith, so any name beginning with one of them passes this
         * part of the check, e.g. com.prinetix.other.
         */
        private val allowedPackagePrefixes = listOf(
            "com.dotypay",
            "papayapos.com",
            "com.dotypos",
            "com.prinetix"
        )
    }

    /**
     * Checks run in this order: caller lookup, null path, non-positive timeout, unresolved caller,
     * disallowed caller. The first failure decides the code, so a bad argument is reported before
     * a caller is rejected.
     */
    override fun mountDevice(path: String?, timeoutMilliseconds: Long): Int {
        val callingPackage = try {
            val uid = Binder.getCallingUid()
            // A null name here becomes RESULT_UNKNOWN_PACKAGE below, and an exception gives the
            // same code.
            packageManager.getNameForUid(uid)
        } catch(e: Throwable) {
            return IStorageMountService.RESULT_UNKNOWN_PACKAGE
        }
        Timber.i("Calling mountDevice($path, $timeoutMilliseconds) from $callingPackage.")
        if(path == null) {
            return IStorageMountService.RESULT_INVALID_PATH
        }
        if(timeoutMilliseconds <= 0) {
            return IStorageMountService.RESULT_INVALID_TIMEOUT
        }
        if (callingPackage == null) {
            return IStorageMountService.RESULT_UNKNOWN_PACKAGE
        }
        if(! isAllowedPackage(callingPackage)) {
            return IStorageMountService.RESULT_PACKAGE_NOT_ALLOWED
        }
        try {
            val process = Runtime.getRuntime().exec(arrayOf("sm", "mount", path))
            if (!waitForWithTimeout(process, timeoutMilliseconds, TimeUnit.MILLISECONDS)) {
                process.destroy()
                Timber.i("mountDevice($path) timed out.")
                return IStorageMountService.RESULT_TIMEOUT
            }
            val exitValue = process.exitValue()
            process.destroy()
            Timber.i("mountDevice($path) finished with exit value $exitValue.")
            // A nonzero exit status from sm is returned as the result code itself.
            if (exitValue != 0) {
                return exitValue
            }
            // A zero exit is confirmed against the volume listing. If the path does not read as
            // mounted, the result is RESULT_MOUNT_UNMOUNT_FAILED_CHECK_AGAIN.
            if(isDeviceMounted(path)) {
                Timber.i("Device $path mounted successfully.")
            } else {
                Timber.i("Device $path is still not mounted.")
                return IStorageMountService.RESULT_MOUNT_UNMOUNT_FAILED_CHECK_AGAIN
            }
        } catch (e: Throwable) {
            // Any failure to start or wait for sm, including an interrupted wait, lands here and
            // yields RESULT_MOUNT_UNMOUNT_ERROR.
            Bugsnag.notify(e)
            Timber.e(e)
            return IStorageMountService.RESULT_MOUNT_UNMOUNT_ERROR
        }
        return IStorageMountService.RESULT_OK
    }

    /**
     * Same checks and flow as mountDevice, but runs sm unmount. Success needs the path to no
     * longer read as mounted.
     */
    override fun unmountDevice(path: String?, timeoutMilliseconds: Long): Int {
        val callingPackage = try {
            val uid = Binder.getCallingUid()
            packageManager.getNameForUid(uid)
        } catch(e: Throwable) {
            return IStorageMountService.RESULT_UNKNOWN_PACKAGE
        }
        Timber.i("Calling unmountDevice($path, $timeoutMilliseconds) from $callingPackage.")
        if(path == null) {
            return IStorageMountService.RESULT_INVALID_PATH
        }
        if(timeoutMilliseconds <= 0) {
            return IStorageMountService.RESULT_INVALID_TIMEOUT
        }
        if (callingPackage == null) {
            return IStorageMountService.RESULT_UNKNOWN_PACKAGE
        }
        if(! isAllowedPackage(callingPackage)) {
            return IStorageMountService.RESULT_PACKAGE_NOT_ALLOWED
        }
        try {
            val process = Runtime.getRuntime().exec(arrayOf("sm", "unmount", path))
            if (!waitForWithTimeout(process, timeoutMilliseconds, TimeUnit.MILLISECONDS)) {
                process.destroy()
                Timber.i("unmountDevice($path) timed out.")
                return IStorageMountService.RESULT_TIMEOUT
            }
            val exitValue = process.exitValue()
            process.destroy()
            Timber.i("unmountDevice($path) finished with exit value $exitValue.")
            if (exitValue != 0) {
                return exitValue
            }
            if(! isDeviceMounted(path)) {
                Timber.i("Device $path unmounted successfully.")
            } else {
                Timber.i("Device $path is still mounted.")
                return IStorageMountService.RESULT_MOUNT_UNMOUNT_FAILED_CHECK_AGAIN
            }
        } catch (e: Throwable) {
            Bugsnag.notify(e)
            Timber.e(e)
            return IStorageMountService.RESULT_MOUNT_UNMOUNT_ERROR
        }
        return IStorageMountService.RESULT_OK
    }

    // The caller must also be signed with this app's certificate, as a name alone can be taken by any app.
    private fun isAllowedPackage(packageName: String) =
        allowedPackagePrefixes.any { packageName.startsWith(it) } &&
            packageManager.checkSignatures(packageName, appContext.packageName) == PackageManager.SIGNATURE_MATCH

    /**
     * Scans sm list-volumes output line by line, splitting on single spaces. The first line whose
     * first field equals path decides the result: true only if its second field is exactly
     * mounted. For example, "X mounted" for path X gives true and "X unmounted" gives false. No
     * matching line, or any exception, gives false.
     */
    private fun isDeviceMounted(path: String): Boolean {
        try {
            val process = Runtime.getRuntime().exec(arrayOf("sm", "list-volumes"))
            BufferedReader(InputStreamReader(process.inputStream)).apply {
                var line: String? = readLine()
                while (line != null) {
                    line.split(" ").apply {
                        if(firstOrNull() == path) {
                            process.destroy()
                            return getOrNull(1) == "mounted"
                        }
                    }
                    line = readLine()
                }
                process.destroy()
            }
        } catch (e: Throwable) {
            Bugsnag.notify(e)
            Timber.e(e)
        }
        return false
    }

    /**
     * Polls exitValue, which throws IllegalThreadStateException while the process runs, and sleeps
     * between polls. Returns true once the process ends, or false when the time budget is spent. A
     * 250 ms timeout sleeps about 100, 100 and 51 ms before giving up.
     */
    @Throws(InterruptedException::class)
    private fun waitForWithTimeout(process: Process, timeout: Long, unit: TimeUnit): Boolean {
        val waitStart = System.nanoTime()
        val waitNanos = unit.toNanos(timeout)
        var remainingNanos = waitNanos
        while (true) {
            try {
                process.exitValue()
                return true
            }
            catch (e: IllegalThreadStateException) {
                // Still not terminated. This will be the case if timeout ≤ 0 as well.
                if (remainingNanos > 0) {
                    // Wake up every 100 ms worst case
                    val sleepMillis = Math.min(TimeUnit.NANOSECONDS.toMillis(remainingNanos) + 1, 100L)
                    // The +1 keeps the sleep at least 1 ms when under a millisecond remains,
                    // because toMillis truncates: 400,000 ns gives 0 + 1 = 1 ms.
                    Thread.sleep(sleepMillis)
                }
            }
            // Remaining time is measured from the one start reading, so polling time and
            // oversleeping count against the budget.
            remainingNanos = waitNanos - (System.nanoTime() - waitStart)
            if (remainingNanos <= 0) {
                return false
            }
        }
    }

}
