package com.zenreVex.persibantheme;

public class Audio163762Test extends ScreenJobsTest {
	public Audio163762Test() {
		super("163762");
	}
}
