package com.lanmeno.ai.foundation.perception.sdk.page

import androidx.annotation.Keep

//内部页面分类类
@Keep
internal data class ScreenRules(
    val specificPackageRules: List<PackageRule>,
    val specificActivityRules: List<ActivityRule>
)
