/*
 * Tests the console program Main in two ways: end to end, by starting it in a separate JVM inside
 * a temporary folder, feeding it typed lines and checking its console text and the
 * lab1_test_result.txt file it writes there, and directly, by calling the static checks checkLin
 * and diagMatr. The run, result, lastRow and solution helpers all work against the per-test dir
 * field, so each test starts with an empty folder.
 */
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest {
    private static final String TABLE_HEADER = "max|xi^(k) - xi^(k-1)|";
    private static final String NO_DOMINANCE = "условие преобладания диагональных элементов не выполняется";
    private static final String DIVERGES = "Метод не сходится";

    @TempDir
    Path dir;

    // Runs the program as its user does, in the temporary working folder, with the typed lines.
    private String run(String typed) throws Exception {
        // Uses the running JVM's own java binary and classpath so that Main is found. The UTF-8
        // encoding flag matches the UTF_8 decoding below, so the Cyrillic messages compare
        // correctly, and merged stderr puts error text into the captured output.
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dfile.encoding=UTF-8", "-cp", System.getProperty("java.class.path"), "Main")
                .directory(dir.toFile()).redirectErrorStream(true).start();
        // Closing stdin gives the program end of input after the typed lines, so it cannot block
        // waiting for more and readAllBytes returns.
        try (OutputStream in = p.getOutputStream()) {
            in.write(typed.getBytes(UTF_8));
        }
        String out = new String(p.getInputStream().readAllBytes(), UTF_8);
        p.waitFor();
        return out;
    }

    private String result() throws Exception {
        return Files.readString(dir.resolve("lab1_test_result.txt")).trim();
    }

    private static String[] lastRow(String out) {
        // Skips blank lines and splits the last line on runs of whitespace, so index 0 is the
        // iteration number and the x values follow.
        List<String> lines = out.lines().filter(l -> !l.isBlank()).toList();
        return lines.get(lines.size() - 1).trim().split("\\s+");
    }

    private static double[] solution(String fileText) {
        // Splits on single spaces and parses with Double.parseDouble, which accepts only a dot as
        // the decimal separator.
        return Arrays.stream(fileText.split(" ")).mapToDouble(Double::parseDouble).toArray();
    }

    @Test
    void keyboardInputPrintsTableAndWritesLastRowValues() throws Exception {
        // Feeds a bad menu choice 3, then 1 for keyboard, size 1 (rejected), size 2, accuracy with
        // a decimal comma, a two-number row (rejected), then the system 4x+y=9, x+3y=7, whose
        // exact solution is x=20/11≈1.818 and y=19/11≈1.727.
        String out = run("3\n1\n1\n2\n0,01\n4 1\n4 1 9\n1 3 7\n");
        assertTrue(out.contains("Введите 1 если с клавиатуры и 2 если из файла:\nВводите"));
        assertTrue(out.contains("Размерность матрицы должна быть 2 или больше"));
        assertTrue(out.contains("Число введенных чисел равно 2."));
        assertTrue(out.contains(TABLE_HEADER));
        String[] row = lastRow(out);
        // The file must hold exactly the x columns of the last printed row, joined by one space.
        assertEquals(row[1] + " " + row[2], result());
        double[] x = solution(result());
        assertEquals(1.8181, x[0], 0.01);
        assertEquals(1.7272, x[1], 0.01);
    }

    @Test
    void fileInputAsksAgainForMissingPathThenPrintsTable() throws Exception {
        // File layout is size, accuracy, then one row per equation: the coefficients followed by
        // the right-hand side.
        Files.writeString(dir.resolve("system.txt"), "2\n0.01\n4 1 9\n1 3 7\n");
        String out = run("2\nno-such-file.txt\n" + dir.resolve("system.txt") + "\n");
        assertTrue(out.contains("Файла по такому пути нет"));
        assertTrue(out.contains(TABLE_HEADER));
    }

    @Test
    void fileFormatErrorsNameTheFirstBadLine() throws Exception {
        // Each pair is file text and the line the message must quote: a non-numeric row, a
        // negative size, a zero accuracy and a row that is one number short.
        String[][] cases = {
                {"2\n0.01\n4 1 9\nx y z\n", "x y z"},
                {"-2\n0.01\n1 2 3\n", "-2"},
                {"2\n0\n4 1 9\n1 3 7\n", "0"},
                {"2\n0.01\n4 1\n1 3 7\n", "4 1"},
        };
        for (String[] c : cases) {
            Files.writeString(dir.resolve("bad.txt"), c[0]);
            String out = run("2\n" + dir.resolve("bad.txt") + "\n");
            assertTrue(out.contains("Формат файла неверный. Ошибка в строке:\n" + c[1] + "\n"), out);
        }
        Files.writeString(dir.resolve("empty.txt"), "");
        assertTrue(run("2\n" + dir.resolve("empty.txt") + "\n").contains("Файл пуст"));
    }

    @Test
    void proportionalRowsAreReportedAsDependent() throws Exception {
        // The second row is exactly twice the first.
        String out = run("1\n2\n0.01\n1 2 3\n2 4 6\n");
        assertTrue(out.contains("Матрица линейно зависима"));
        assertEquals("0", result());
    }

    @Test
    void noDominanceWarnsButConverges() throws Exception {
        // Row one has |1| < |2|, so the dominance warning appears, yet the iteration still
        // converges.
        String out = run("1\n2\n0.01\n1 2 3\n0.1 1 1.1\n");
        assertTrue(out.contains(NO_DOMINANCE));
        assertTrue(out.contains(TABLE_HEADER));
        assertEquals("1", result());
    }

    @Test
    void divergingIterationIsReported() throws Exception {
        String out = run("1\n2\n0.01\n1 2 3\n2 3 5\n");
        assertTrue(out.contains(DIVERGES));
        assertFalse(out.contains(TABLE_HEADER));
    }

    @Test
    void dominantSystemsWithNegativeOrSwappedRowsSolveWithoutWarning() throws Exception {
        // The first system is dominant as given with negative entries. The second becomes dominant
        // only after swapping its rows. Both have the solution (1, 1).
        for (String rows : new String[]{"-4 1 -3\n1 -3 -2\n", "1 5 6\n5 1 6\n"}) {
            String out = run("1\n2\n0.01\n" + rows);
            assertFalse(out.contains(NO_DOMINANCE), out);
            assertFalse(out.contains(DIVERGES), out);
            assertArrayEquals(new double[]{1, 1}, solution(result()), 0.01);
        }
    }

    @Test
    void convergenceOnTheLastIterationPrintsTable() throws Exception {
        // Off-diagonal 0.9 against diagonal 1 converges slowly, so this tolerance is reached only
        // at iteration 100, and that row must still be printed.
        String out = run("1\n2\n0.000053\n1 0.9 1.9\n0.9 1 1.9\n");
        assertFalse(out.contains(DIVERGES));
        assertEquals("100", lastRow(out)[0]);
    }

    @Test
    void checkLinRules() {
        // A zero coefficient column or an all-zero row counts as dependent. {1,2,3},{1,2,4} does
        // not, so the right-hand side takes part.
        assertTrue(Main.checkLin(2, new double[][]{{0, 1, 2}, {0, 2, 4}}));
        assertTrue(Main.checkLin(2, new double[][]{{1, 0, 2}, {2, 0, 4}}));
        assertTrue(Main.checkLin(2, new double[][]{{2, -1, 3}, {0, 0, 0}}));
        assertFalse(Main.checkLin(2, new double[][]{{1, 2, 3}, {1, 2, 4}}));
        assertFalse(Main.checkLin(2, new double[][]{{1, 2, 3}, {0, 2, 3}}));
    }

    @Test
    void diagMatrComparesAbsoluteValuesAndAllowsEquality() {
        double[] d = new double[2];
        // Dominance compares absolute values, and d receives the right-hand sides in row order.
        assertTrue(Main.diagMatr(2, new double[][]{{-4, 1, -3}, {1, -3, -2}}, d));
        assertArrayEquals(new double[]{-3, -2}, d);
        assertTrue(Main.diagMatr(2, new double[][]{{2, 2, 4}, {1, 3, 4}}, d));
    }

    @Test
    void diagMatrHandsOnItsRowOrderOnlyWhenTheCheckPasses() {
        // A passing check reorders the caller's rows in place and fills d to match the new order.
        double[][] swapped = {{1, 5, 7}, {5, 1, 6}};
        double[] d = new double[2];
        assertTrue(Main.diagMatr(2, swapped, d));
        assertArrayEquals(new double[]{5, 1, 6}, swapped[0]);
        assertArrayEquals(new double[]{6, 7}, d);

        // A failing check leaves the rows as they were but still overwrites d with their
        // right-hand sides.
        double[][] failing = {{1, 2, 3}, {0.1, 1, 1.1}};
        assertFalse(Main.diagMatr(2, failing, d));
        assertArrayEquals(new double[]{1, 2, 3}, failing[0]);
        assertArrayEquals(new double[]{3, 1.1}, d);
    }
}
