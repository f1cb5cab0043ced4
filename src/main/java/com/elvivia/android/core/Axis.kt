/*
 * Lists exactly two directions: Row and Column.
 */
package com.elvivia.android.core

enum class Axis { Row, Column }
