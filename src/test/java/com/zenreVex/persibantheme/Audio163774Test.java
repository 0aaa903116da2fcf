package com.zenreVex.persibantheme;

public class Audio163774Test extends ScreenJobsTest {
	public Audio163774Test() {
		super("163774");
	}
}
