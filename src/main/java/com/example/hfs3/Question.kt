/*
 * Holds a question's text together with its list of answer options.
 */
package com.example.hfs3

data class Question(
    val text: String,
    val options: List<String>
)
