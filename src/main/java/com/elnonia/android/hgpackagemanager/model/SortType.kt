/*
 * Names the sort orders, each carrying a string code so that a choice can be stored as text and
 * mapped back to its entry.
 */
package com.elnonia.android.hgpackagemanager.model

enum class SortType(val code: String) {
    ByLabel("by_label"),
    ByPackageNameAsc("by_package_name_asc"), ByPackageNameDesc("by_package_name_desc"),
    BySizeAsc("by_size_asc"), BySizeDesc("by_size_desc"),
    ByFirstInstallTimeAsc("by_first_install_time_asc"), ByFirstInstallTimeDesc("by_first_install_time_desc"),
    ByLastUpdateTimeAsc("by_last_update_time_asc"), ByLastUpdateTimeDesc("by_last_update_time_desc");

    companion object {
        /**
         * A null or unmatched code gives null, not DEFAULT.
         */
        fun resolve(code: String?): SortType? = values().firstOrNull { it.code == code }

        val DEFAULT = SortType.ByLabel
    }
}
