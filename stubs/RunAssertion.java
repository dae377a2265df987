// Stand-in for the host test platform: this example does the host's part for one assertion.
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/**
 * Reads the assertion's element from the XML file named by the argument, initializes an
 * AssertResults with it, shows its parameters and evaluates it.
 */
public class RunAssertion {
    public static void main(String[] args) throws Exception {
        Element rNode = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File(args[0])).getDocumentElement();
        AssertResults assertion = new AssertResults();
        try {
            assertion.initialize(rNode);
        } catch (TestDefException e) {
            System.out.println(e.getMessage());
            return;
        }
        System.out.println(assertion.getTypeName());
        System.out.print(assertion.getCustomParameters());
        boolean passed = assertion.evaluate(new TestExec(), null);
        System.out.println("Assertion " + (passed ? "passed" : "failed"));
    }
}
