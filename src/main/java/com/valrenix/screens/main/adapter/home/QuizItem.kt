package com.valrenix.screens.main.adapter.home

/**
 * The playlist quiz row of the home list, under the name the screens use for it.
 */
typealias QuizItem = VariantPlayListQuiz
