/*
 * Gives BaseCardViewModel a GuidanceCardHolderUseCase that runs on Dispatchers.IO, built lazily
 * the first time repository is read, as when preload runs.
 */
package com.miui.dalmedor.viewmodel

import android.app.Application
import com.miui.dalmedor.domain.GuidanceCardHolderUseCase
import kotlinx.coroutines.Dispatchers

class CardActionViewModel(application: Application) : BaseCardViewModel(application) {
    private val repositoryLazy: Lazy<GuidanceCardHolderUseCase> = lazy {
        GuidanceCardHolderUseCase(Dispatchers.IO)
    }
    override val repository by repositoryLazy
}
