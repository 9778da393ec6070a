/*
 * Base for install callbacks: subclasses get the final result, and throwables that did not stop
 * the install can be collected along the way.
 */
package com.prinetix.pminstaller.observer

import com.prinetix.pminstaller.obj.PackageInstallResult
import java.util.ArrayList

abstract class PackageInstalledObserver {
    private val problems: MutableList<Throwable> = ArrayList()

    val nonFatalProblems: List<Throwable>
        get() = problems

    abstract fun packageInstalled(result: PackageInstallResult)

    fun addNonFatalProblem(e: Throwable) {
        problems.add(e)
    }
}
