/*
 * Three camera access outcomes: ready, disconnected, or needing permission.
 */
package com.example.nvihelp

enum class CameraAccess { READY, DISCONNECTED, PERMISSION_REQUIRED }
