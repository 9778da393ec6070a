package com.prinetix.pminstaller.compat

import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.Parcel
import com.prinetix.pminstaller.obj.PackageInstallResult
import com.prinetix.pminstaller.observer.PackageInstalledObserver
import java.io.File
import java.lang.reflect.Proxy

/**
 * Installs below API 24 through the platform's hidden
 * PackageManager.installPackage(Uri, IPackageInstallObserver, int, String). The observer hears a
 * compat result: the legacy INSTALL_* code of the platform (1 = success). A failing reflective
 * call throws to the caller.
 */
object PreNCompat {
    private const val OBSERVER_CLASS = "android.content.pm.IPackageInstallObserver"
    private const val INSTALL_REPLACE_EXISTING = 0x2
    private const val INSTALL_GRANT_RUNTIME_PERMISSIONS = 0x100 // API 23
    private const val INSTALL_SUCCEEDED = 1

    fun installApk(context: Context, packageManager: PackageManager, apkFile: File,
                   grantPermissions: Boolean, observer: PackageInstalledObserver) {
        val report = { code: Int ->
            observer.packageInstalled(if (code == INSTALL_SUCCEEDED) PackageInstallResult(true, code, true)
                else PackageInstallResult.createCompatFailure(code))
        }
        // Before API 21 the platform calls the observer across a binder:
        // packageInstalled(String packageName, int returnCode) is its only call.
        val binder = object : Binder() {
            override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
                if (code != FIRST_CALL_TRANSACTION) return super.onTransact(code, data, reply, flags)
                data.enforceInterface(OBSERVER_CLASS)
                data.readString()
                report(data.readInt())
                return true
            }
        }
        val observerClass = Class.forName(OBSERVER_CLASS)
        val proxy = Proxy.newProxyInstance(observerClass.classLoader, arrayOf(observerClass)) { _, method, args ->
            when (method.name) {
                "packageInstalled" -> report(args[1] as Int)
                "asBinder" -> binder
                else -> method.invoke(binder, *(args ?: emptyArray()))
            }
        }
        var flags = INSTALL_REPLACE_EXISTING
        if (grantPermissions && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags = flags or INSTALL_GRANT_RUNTIME_PERMISSIONS
        }
        packageManager.javaClass
            .getMethod("installPackage", Uri::class.java, observerClass, Int::class.javaPrimitiveType, String::class.java)
            .invoke(packageManager, Uri.fromFile(apkFile), proxy, flags, context.packageName)
    }
}
