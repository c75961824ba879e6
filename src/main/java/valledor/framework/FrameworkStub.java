/*
 * Package marker class with no members in the framework package.
 */
package valledor.framework;

public class FrameworkStub {

}
