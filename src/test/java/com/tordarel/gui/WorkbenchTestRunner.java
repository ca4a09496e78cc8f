package com.tordarel.gui;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.junit.runner.Description;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunListener;
import org.junit.internal.TextListener;

/**
 * The in-workbench test harness (src/test/workbench/run.sh adds it to the started workbench in a fragment of the
 * plug-in): once the workbench is up it runs the classes named by the system property wbtest.classes on the UI
 * thread, writes a JUnit XML report to wbtest.report, prints the totals, and closes the workbench.
 */
public class WorkbenchTestRunner implements IStartup {

	@Override
	public void earlyStartup() {
		final String names = System.getProperty("wbtest.classes");
		if (names == null) return;
		Display.getDefault().asyncExec(() -> {
			boolean ok = false;
			try {
				ok = run(names.split(","), new File(System.getProperty("wbtest.report")));
			} catch (Throwable e) {
				e.printStackTrace();
			}
			System.exit(ok ? 0 : 1);
		});
	}

	private static boolean run(String[] names, File report) throws Exception {
		List<Class<?>> classes = new ArrayList<>();
		for (String name : names) classes.add(Class.forName(name));
		final StringBuilder cases = new StringBuilder();
		JUnitCore core = new JUnitCore();
		core.addListener(new TextListener(System.out));
		core.addListener(new RunListener() {
			long start;
			Failure failure;

			@Override
			public void testStarted(Description d) {
				start = System.currentTimeMillis();
				failure = null;
				for (IWorkbenchWindow w : PlatformUI.getWorkbench().getWorkbenchWindows())
					if (w.getActivePage() != null) w.getActivePage().closeAllEditors(false);
			}

			@Override
			public void testFailure(Failure f) {
				failure = f;
			}

			@Override
			public void testFinished(Description d) {
				cases.append(String.format("  <testcase classname=\"%s\" name=\"%s\" time=\"%.3f\">", d.getClassName(),
						d.getMethodName(), (System.currentTimeMillis() - start) / 1000.0));
				if (failure != null) cases.append("<failure message=\"").append(xml(String.valueOf(failure.getMessage())))
						.append("\">").append(xml(failure.getTrace())).append("</failure>");
				cases.append("</testcase>\n");
			}
		});
		Result r = core.run(classes.toArray(new Class<?>[0]));
		report.getParentFile().mkdirs();
		try (PrintWriter out = new PrintWriter(new FileWriter(report))) {
			out.printf("<?xml version=\"1.0\" encoding=\"UTF-8\"?>%n<testsuite name=\"workbench\" tests=\"%d\" failures=\"%d\" "
					+ "skipped=\"%d\" time=\"%.3f\">%n%s</testsuite>%n", r.getRunCount(), r.getFailureCount(),
					r.getIgnoreCount(), r.getRunTime() / 1000.0, cases);
		}
		System.out.printf("%nworkbench: %d passed, %d failed%n", r.getRunCount() - r.getFailureCount(), r.getFailureCount());
		return r.wasSuccessful();
	}

	private static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
