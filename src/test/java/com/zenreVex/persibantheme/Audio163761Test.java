package com.zenreVex.persibantheme;

public class Audio163761Test extends ScreenJobsTest {
	public Audio163761Test() {
		super("163761");
	}
}
