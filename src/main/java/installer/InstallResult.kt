/*
 * The two outcomes installApk returns: committed, or permission needed first.
 */
package installer

enum class InstallResult {
    INSTALLED,
    PERMISSION_REQUIRED
}
