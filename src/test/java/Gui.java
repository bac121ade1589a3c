import static org.junit.Assert.fail;

import ij.IJ;

import java.awt.Checkbox;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/** Drives the plug-ins' windows as a user does, and records what they print. */
public class Gui {

	private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

	static {
		// Error messages go to System.out instead of a modal dialog.
		IJ.redirectErrorMessages(true);
		System.setOut(tee(System.out));
		// JMF prints its errors to System.err.
		System.setErr(tee(System.err));
	}

	private static PrintStream tee(PrintStream out) {
		return new PrintStream(new java.io.OutputStream() {
			public synchronized void write(int b) {
				out.write(b);
				printed.write(b);
			}
		}, true);
	}

	/** What has been printed (errors included) since the last call. */
	static synchronized String printed() {
		String text = printed.toString();
		printed.reset();
		return text;
	}

	static <T> T onEdt(Callable<T> call) throws Exception {
		AtomicReference<T> result = new AtomicReference<T>();
		AtomicReference<Exception> error = new AtomicReference<Exception>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(call.call());
			} catch (Exception e) {
				error.set(e);
			}
		});
		if (error.get() != null)
			throw error.get();
		return result.get();
	}

	static void click(Object owner, String button) throws Exception {
		AbstractButton b = (AbstractButton) field(owner, button);
		onEdt(() -> { b.doClick(); return null; });
	}

	/** Chooses an AWT check box (or a radio box of a group) as a click does. */
	static void check(Object owner, String checkbox) throws Exception {
		Checkbox c = (Checkbox) field(owner, checkbox);
		onEdt(() -> {
			c.setState(true);
			c.dispatchEvent(new ItemEvent(c, ItemEvent.ITEM_STATE_CHANGED, c, ItemEvent.SELECTED));
			return null;
		});
	}

	static void select(Object owner, String combo, int index) throws Exception {
		JComboBox c = (JComboBox) field(owner, combo);
		onEdt(() -> { c.setSelectedIndex(index); return null; });
	}

	static void type(Object owner, String textField, String text) throws Exception {
		JTextField t = (JTextField) field(owner, textField);
		onEdt(() -> { t.setText(text); return null; });
	}

	static Object field(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	static void waitFor(String what, long millis, BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("Timed out waiting for " + what);
			Thread.sleep(50);
		}
	}

	/** The visible window of the given class, waiting for it to open. */
	static <W extends Window> W window(Class<W> type) throws Exception {
		AtomicReference<W> found = new AtomicReference<W>();
		waitFor(type.getSimpleName() + " window", 10000, () -> {
			for (Window w : Window.getWindows())
				if (type.isInstance(w) && w.isVisible())
					found.set(type.cast(w));
			return found.get() != null;
		});
		return found.get();
	}
}
