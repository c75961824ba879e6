/*
 * Verifies that starting the application class fills its static frameworkPackage and
 * frameworkVersion with the values that the test manifest supplies.
 */
package valledor.framework;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SafFrameworkApplicationTest {

	@Test
	public void startSetsFrameworkVersionFromManifest() {
		// Robolectric has created SafFrameworkApplication from the manifest
		assertEquals("valledor.framework", SafFrameworkApplication.frameworkPackage);
		assertEquals(10, SafFrameworkApplication.frameworkVersion);
	}
}
