/*
 * Declares a class with no members besides an empty companion object.
 */
package com.example.mapuca

class ActivityJson {
    companion object
}
