// Stand-in for the maker's TSM client SDK (com.miui.tsmclientsdk): progress listener of a service task.
package com.miui.tsmclientsdk;

public interface OnProgressUpdateListener {
    void onProgress(int progress);
}
