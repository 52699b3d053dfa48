package alvero.com.javadiskboxer;

import com.sun.glass.ui.CommonDialogs.ExtensionFilter;
import com.sun.glass.ui.CommonDialogs.FileChooserResult;

import java.io.File;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.agent.ByteBuddyAgent;
import net.bytebuddy.asm.Advice;
import net.bytebuddy.dynamic.loading.ClassReloadingStrategy;
import net.bytebuddy.implementation.bytecode.assign.Assigner;

import static net.bytebuddy.matcher.ElementMatchers.named;

/**
 * Test helper. Headless Monocle has no native file or folder chooser (it throws), so this
 * redefines its two chooser methods to return the files a test queued, as a user picking them
 * would. Everything before and after the dialog is the program's own code.
 */
public final class NativeDialogs {
    private static final Queue<List<File>> ANSWERS = new ConcurrentLinkedQueue<>();
    private static boolean installed;

    /** Queues the answer of the next chooser: one file, a folder, or the files of a multiple pick. */
    static void answer(File... files) {
        ANSWERS.add(List.of(files));
    }

    static void clear() {
        ANSWERS.clear();
    }

    static synchronized void install() throws ClassNotFoundException {
        if (installed) {
            return;
        }
        Class<?> monocle = Class.forName("com.sun.glass.ui.monocle.MonocleApplication");
        ByteBuddyAgent.install();
        new ByteBuddy().redefine(monocle)
                .visit(Advice.to(FileAdvice.class).on(named("staticCommonDialogs_showFileChooser")))
                .visit(Advice.to(FolderAdvice.class).on(named("staticCommonDialogs_showFolderChooser")))
                .make()
                .load(monocle.getClassLoader(), ClassReloadingStrategy.fromInstalledAgent());
        installed = true;
    }

    /** A cancelled dialog (nothing queued) answers no files; the chosen filter is the preset one. */
    public static Object fileResult(ExtensionFilter[] filters, int defaultFilter) {
        List<File> files = ANSWERS.poll();
        ExtensionFilter filter = defaultFilter >= 0 && defaultFilter < filters.length ? filters[defaultFilter] : null;
        return new FileChooserResult(files == null ? List.of() : files, filter);
    }

    public static File folderResult() {
        List<File> files = ANSWERS.poll();
        return files == null ? null : files.get(0);
    }

    static class FileAdvice {
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class)
        static boolean skipOriginal() {
            return true;
        }

        @Advice.OnMethodExit
        static void answer(@Advice.Argument(6) ExtensionFilter[] filters, @Advice.Argument(7) int defaultFilter,
                @Advice.Return(readOnly = false, typing = Assigner.Typing.DYNAMIC) Object result) {
            result = NativeDialogs.fileResult(filters, defaultFilter);
        }
    }

    static class FolderAdvice {
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class)
        static boolean skipOriginal() {
            return true;
        }

        @Advice.OnMethodExit
        static void answer(@Advice.Return(readOnly = false) File result) {
            result = NativeDialogs.folderResult();
        }
    }
}
