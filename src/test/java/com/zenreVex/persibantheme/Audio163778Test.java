package com.zenreVex.persibantheme;

public class Audio163778Test extends ScreenJobsTest {
	public Audio163778Test() {
		super("163778");
	}
}
