/*
 * Three severity levels, declared from least to most serious.
 */
package com.weltetra.nnvncviewer;

public enum Severity {

	Info,

	Warning,

	Error
}
