package com.zenreVex.persibantheme;

public class Audio163773Test extends ScreenJobsTest {
	public Audio163773Test() {
		super("163773");
	}
}
