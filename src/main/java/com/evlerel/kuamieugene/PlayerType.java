/*
 * Enumerates player kinds; STREAM is the only one declared.
 */
package com.evlerel.kuamieugene;

enum PlayerType {
    STREAM
}
