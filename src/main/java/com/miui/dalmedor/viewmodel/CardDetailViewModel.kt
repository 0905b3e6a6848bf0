package com.miui.dalmedor.viewmodel

import android.app.Application
import com.miui.dalmedor.domain.DeviceCardHolderUseCase
import kotlinx.coroutines.v0_2

class CardDetailViewModel(application: Application) : BaseCardViewModel(application) {
    /**
     * Built on first access rather than at construction, once per view model.
     */
    private val repositoryLazy : Lazy<DeviceCardHolderUseCase> = lazy { DeviceCardHolderUseCase(v0_2.b()) }
    override val repository by repositoryLazy
}
