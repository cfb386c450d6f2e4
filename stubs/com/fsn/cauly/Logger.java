// Stand-in for Cauly's log switch (the Cauly SDK is not served here); the stand-in logs nothing.
package com.fsn.cauly;

public class Logger {
	public enum LogLevel {
		None
	}

	private static LogLevel level = LogLevel.None;

	public static void setLogLevel(LogLevel logLevel) {
		level = logLevel;
	}
}
