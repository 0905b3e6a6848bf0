package com.lanmeno.ai.foundation.perception.sdk.specdata

import androidx.annotation.Keep

/*
*  input,output,condition or others
* */
@Keep
data class Argument(
    val name: String = "",
    val description: String = "",
    val format: String = "",
    val unit: String = "",
    val conditionrange: List<String> = emptyList(),
    var value: Any = "",
    var condition: List<Any> = emptyList(),
    var extra: String = "" // 存储额外的数据
)
