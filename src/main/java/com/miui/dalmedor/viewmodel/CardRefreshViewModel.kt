package com.miui.dalmedor.viewmodel

import android.app.Application
import com.miui.dalmedor.domain.CardHolderDataUseCase
import kotlinx.coroutines.v0_2

class CardRefreshViewModel(application: Application) : BaseCardViewModel(application) {

    /**
     * Built lazily on first read, once per view model instance.
     */
    override val repository by lazy { CardHolderDataUseCase(v0_2.b()) }
}
