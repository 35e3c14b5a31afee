/*
 * Stand-in for the host IDE's device model (not available outside the host): a target, a board
 * or a device that a project is built for.
 */
package com.ti.ccstudio.devicemodel;

public class Target {
}
