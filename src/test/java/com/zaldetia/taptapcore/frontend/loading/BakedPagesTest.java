/*
 * Serves a copy of the data holding only keys.plist and the methods folder, so the server has no
 * pages to give. Home still shows a page with the Rhythm Game heading, but without the text that
 * the served pages carry.
 */
package com.zaldetia.taptapcore.frontend.loading;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A start with no pages on the server shows the baked ones. */
@RunWith(RobolectricTestRunner.class)
public class BakedPagesTest extends StartScenario {
	@Test
	public void bakedPagesShowWhenTheServerHasNone() throws Exception {
		Path data = Files.createTempDirectory("data");
		for (String name : new String[] {"keys.plist", "methods"})
			copy(new File(DATA, name), data.resolve(name).toFile());
		serve(data.toFile());
		host.launch();
		String page = homePage();
		assertTrue(page, page.contains("<h1>Rhythm Game</h1>") && !page.contains("Updated from the server."));
	}
}
