/*
 * Stand-in for the installer program's custom code API (not rebuilt here): the error an action
 * reports to the installer.
 */
package com.zerog.ia.api.pub;

public class InstallException extends Exception {
}
