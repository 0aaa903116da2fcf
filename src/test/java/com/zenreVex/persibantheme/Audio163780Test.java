package com.zenreVex.persibantheme;

public class Audio163780Test extends ScreenJobsTest {
	public Audio163780Test() {
		super("163780");
	}
}
