/*
 * Solves a linear system by simple Jacobi-style iteration. dataEntry reads the order n, a
 * tolerance and n rows of n coefficients plus a free term, from the keyboard or from a file, and
 * passes them to mainFunction. mainFunction first calls diagMatr, which fills the free-term array
 * and may reorder rows for diagonal dominance. It then calls checkLin, which ends the run when two
 * rows are proportional. Next it iterates up to 100 times, prints a table of the steps if it
 * converges, and writes a status code or the last approximation to lab1_test_result.txt.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

public class Main {
    public static void main(String[] args) {
        try {
            // Any IOException from opening the input file or writing the result file reaches this
            // catch and is only printed.
            dataEntry();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //основная функция программы, выполняет непосредственно нахождения решения
    public static void mainFunction(int dim, double[][] nums, double eps) throws IOException {
        // The writer is opened before any check, so the result file is emptied on every run, even
        // one that stops early.
        BufferedWriter an = new BufferedWriter(new FileWriter("lab1_test_result.txt"));

        double[] d = new double[dim];

        // diagMatr must run before the coefficients are built, because it fills d and may swap
        // rows of nums in place.
        boolean res = diagMatr(dim, nums, d);//выполняется ли условие преобладания диагональных элементов
        // d - массив свободных членов

        if (checkLin(dim, nums)) {
            System.out.println("Матрица линейно зависима, а значит существует бесконечное число решений," +
                    " следовательно данный метод не применим.");
            an.write("0");
            // The writer is closed before System.exit because exit does not flush a
            // BufferedWriter, so the "0" could otherwise stay in its buffer.
            an.close();
            System.exit(0);
        }

        boolean noDominance = false;
        if (!res) {
            System.out.println("Для данной матрицы условие преобладания диагональных элементов не выполняется, " +
                    "а значит сходимость не гарантированна. Будет проведено 100 итераций. Если в результате не будет" +
                    " достигнута заданная точность, значит найти решение таким методом невозможно.");
            noDominance = true;
            // "1" is written before any results, and the flag noDominance later keeps the solution out
            // of the file, so the file holds only "1".
            an.write("1");
        }

        // Each row a_i·x = b_i is rewritten as x_i = sum of coef[i][j]·x_j + d[i]. For a row 4 1 |
        // 9 this gives coef[0][1] = -1/4 = -0.25 and d[0] = 9/4 = 2.25, with 0 on the diagonal of
        // coef.
        double[][] coef = new double[dim][dim];
        for (int i = 0; i < dim; i++) {
            for (int j = 0; j < dim; j++) {
                if (i != j) {
                    coef[i][j] = -nums[i][j] / nums[i][i];
                } else {
                    coef[i][j] = 0;
                }
            }
            d[i] = d[i] / (nums[i][i]);//свободные члены
        }

        double[] apr = Arrays.copyOf(d, dim);//начальное приближение
        // resTable holds the printed table as strings. Row 0 is the header, row 1 has the start
        // values with "-" for the differences, and row k+2 is filled by iteration k+1.
        List<List<String>> resTable = new ArrayList<>();
        resTable.add(new ArrayList<>(Arrays.asList("k")));
        for (int i = 1; i <= dim; i++) {
            resTable.get(0).add("x" + i + "^k");
        }
        for (int i = 1; i <= dim; i++) {
            resTable.get(0).add("x" + i + "^(k) - x" + i + "^(k-1)");
        }
        resTable.get(0).add("max|xi^(k) - xi^(k-1)|");

        resTable.add(new ArrayList<>(Arrays.asList("0")));
        for (double v : apr) {//k = 0
            resTable.get(1).add(String.valueOf(v));
        }
        for (int i = 0; i < dim; i++) {//k = 0 никакой разности не было
            resTable.get(1).add("-");
        }

        boolean converged = false;
        for (int k = 0; k < 100; k++) {
            // Every new component uses only the previous step's values in apr, so results go into
            // a separate array and replace apr only after the whole step.
            double[] nextApr = new double[dim];
            resTable.add(new ArrayList<>());
            for (int i = 0; i < dim; i++) {
                double sum = 0;
                for (int j = 0; j < dim; j++) {
                    sum = sum + coef[i][j] * apr[j];
                }
                nextApr[i] = sum + d[i];
            }

            double[] difApr = new double[dim];
            for (int i = 0; i < dim; i++) {
                difApr[i] = Math.abs(nextApr[i] - apr[i]);
            }

            // The flag is set before the row is recorded, so the last table row is the step that
            // met the tolerance. With eps = 0.01, a largest change of 0.004 ends the loop after
            // this row.
            if (Arrays.stream(difApr).max().orElse(0) < eps) {
                converged = true;
            }

            //к последней строке таблицы добавляется номер итерации и её значения
            apr = Arrays.copyOf(nextApr, dim);
            resTable.get(k + 2).add(String.valueOf(k + 1));
            for (double v : nextApr) {
                resTable.get(k + 2).add(String.valueOf(v));
            }
            for (double v : difApr) {
                resTable.get(k + 2).add(String.valueOf(v));
            }
            resTable.get(k + 2).add(String.valueOf(Arrays.stream(difApr).max().orElse(0)));
            if (converged) {
                break;
            }
        }

        // After 100 steps without reaching eps, only a message is printed and the table is not
        // shown. When dominance held, the file still receives the last approximation below.
        if (!converged) {
            System.out.println("Метод не сходится");
        } else {
            // Each column is as wide as its longest entry. The header row has the most cells, so
            // its size fixes the array length, and each cell is printed left-aligned with 4 extra
            // spaces.
            int[] colWidth = new int[resTable.get(0).size()];
            for (List<String> row : resTable) {
                for (int i = 0; i < row.size(); i++) {
                    if (row.get(i).length() > colWidth[i]) {
                        colWidth[i] = row.get(i).length();
                    }
                }
            }

            for (List<String> row : resTable) {
                for (int i = 0; i < row.size(); i++) {
                    System.out.print(String.format("%-" + (colWidth[i] + 4) + "s", row.get(i)));
                }
                System.out.println();
            }
        }

        if (!noDominance) {
            // The last row is k, then dim values, then dim differences, then max; subList(1, size
            // - dim - 1) keeps only the dim values.
            for (String s : (resTable.get(resTable.size() - 1))
                    .subList(1, resTable.get(resTable.size() - 1).size() - dim - 1)) {//-dim потому что эти эл-ты относятся к разности
                an.write(s + " ");
            }
        }
        an.close();
    }

    //метод проверки на линейную независимость массивов между собой.
    public static boolean checkLin(int dim, double[][] nums) {
        boolean res;
        // Compares every pair of rows i < j across all n+1 columns and returns true as soon as one
        // pair is proportional. Rows [2 4 6] and [1 2 3] give a ratio of 2 in each column and
        // return true. Two rows that are both all zeros leave k as NaN and also count as
        // proportional.
        for (int i = 0; i < nums.length; i++) {

            for (int j = i + 1; j < nums.length; j++) {
                res = true;
                // NaN marks that no ratio has been taken yet.
                double k = Double.NaN;

                // The loop runs up to nums[i].length, so the free-term column is compared too and
                // rows must match in it as well. A column where both rows hold zero fits any ratio.
                for (int l = 0; l < nums[i].length; l++) {
                    if (nums[i][l] == 0 && nums[j][l] == 0) {
                        continue;
                    }
                    try {
                        // Double division by zero does not throw, so it is sent to the catch below,
                        // where any ratio with a zero divisor counts as infinite.
                        if (nums[j][l] == 0) {
                            throw new ArithmeticException();
                        }
                        if (Double.isNaN(k)) {
                            // For rows [0 1 0] and [0 2 5], column 0 is skipped, column 1 sets k =
                            // 0.5, and column 2 gives 0/5 = 0. That differs from k, so the pair is
                            // independent.
                            k = nums[i][l] / nums[j][l];
                        } else {
                            // Ratios are compared with exact equality, so ratios that agree only
                            // up to rounding count as different.
                            if ((nums[i][l] / nums[j][l]) != k) {
                                res = false;
                                break;
                            }
                        }
                    } catch (Exception e) {
                        // If row j is zero in every column where row i is not, k stays infinite
                        // and the pair counts as dependent, as for [3 0 1] against [0 0 0].
                        if (Double.isNaN(k)) {
                            k = Double.POSITIVE_INFINITY;
                        } else {
                            if (k != Double.POSITIVE_INFINITY) {
                                res = false;
                                break;
                            }
                        }
                    }
                }
                if (res) {
                    return true;
                }
            }
        }
        return false;
    }

    //метод проверки диагонального преобладания строк матрицы nums
    public static boolean diagMatr(int dim, double[][] nums, double[] d) {
        double sum;
        // Looks for a row order with diagonal dominance by greedy placement and returns true if
        // one is found. Otherwise nums keeps its order, and d holds the free terms in that
        // original order.
        List<List<double[]>> sortNums = new ArrayList<>();
        List<double[]> diagNums = new ArrayList<>(Collections.nCopies(dim, null));

        for (int i = 0; i < dim; i++) {//dim-ая колонка свободных членов
            // d is filled here so that it is set even when the method returns false.
            d[i] = nums[i][dim];

            List<double[]> temp = new ArrayList<>();
            for (int j = 0; j < dim; j++) {
                temp.add(new double[]{nums[i][j], j});
            }
            // Each row's columns are sorted by absolute coefficient value, largest first, with the
            // column index carried in entry[1].
            temp.sort((a, b) -> Double.compare(Math.abs(b[0]), Math.abs(a[0])));
            // A row [1 5 2] sorts to the entries (5,1), (2,2), (1,0), so that row goes to column 1
            // if it is still free.
            sortNums.add(temp);
        }
        // Each row is handed to the first column in its sorted order that is still unclaimed, so
        // diagNums may reorder the rows. When the check below passes, nums and d take this order.
        for (int i = 0; i < dim; i++) {
            for (double[] entry : sortNums.get(i)) {
                // Row i finds at most i columns taken, so every row gets a slot.
                if (diagNums.get((int) entry[1]) == null) {
                    diagNums.set((int) entry[1], nums[i]);
                    break;
                }
            }
        }

        for (int i = 0; i < dim; i++) {
            sum = 0;
            for (int j = 0; j < dim; j++) {
                if (i != j) {
                    sum += Math.abs(diagNums.get(i)[j]);
                }
            }
            // Equality passes the check. A row [2 1 1] placed at position 0 has diagonal 2 and an
            // off-diagonal sum of 2, and is accepted.
            if (Math.abs(diagNums.get(i)[i]) < sum) {
                return false;
            }
        }
        // nums and d are changed only after every row passes, so the caller sees either the full
        // new order or the old one.
        for (int i = 0; i < dim; i++) {
            nums[i] = diagNums.get(i);
            d[i] = nums[i][dim];
        }

        return true;
    }

    public static void dataEntry() throws IOException {
        // The mode is re-asked until the line is exactly 1 or 2. Keyboard input then goes through
        // the enter* helpers, each repeating its prompt until the input is valid, while file input
        // is read in one pass and rejected as a whole on any error.
        Scanner scanner = new Scanner(System.in);
        int var;

        System.out.println("Хотите осуществить ввод с клавиатуры или из файла?\n" +
                "Введите 1 если с клавиатуры и 2 если из файла:");

        while (true) {
            try {
                var = Integer.parseInt(scanner.nextLine());
                if (var == 1 || var == 2) {
                    break;
                } else {
                    System.out.println("Введите 1 если с клавиатуры и 2 если из файла:");
                }
            } catch (NumberFormatException e) {
                System.out.println("Введите 1 если с клавиатуры и 2 если из файла:");
            }
        }
        int n = 0;
        double eps = 0;
        double[][] nums = new double[0][];

        if (var == 1) {//ввод с клавиатуры
            n = enterN(scanner);
            eps = enterEps(scanner);
            nums = new double[n][n + 1];
            System.out.println("Вводите коэффициенты построчно через пробел. Свободный член вводите самым правым элементом:");
            for (int i = 0; i < n; i++) {
                nums[i] = enterCoefLine(scanner, n);
            }

            mainFunction(n, nums, eps);
        } else if (var == 2) {//ввод с файла
            String path = enterPath(scanner);
            try (BufferedReader br = new BufferedReader(new FileReader(path))) {
                boolean res = true;
                String errLine = "";
                String l = "";

                // Any failure lands in the catch with l holding the last line read. That includes
                // a missing line, where readLine gives null and parsing throws. The value of l
                // picks the message shown below.
                try {
                    l = br.readLine();
                    n = Integer.parseInt(l);
                    if (n < 2) {
                        throw new NumberFormatException();
                    }

                    l = br.readLine();
                    eps = Double.parseDouble(l);
                    if (eps <= 0) {
                        throw new NumberFormatException();
                    }

                    nums = new double[n][n + 1];
                    for (int i = 0; i < n; i++) {
                        l = br.readLine();
                        // Values are split on single spaces, so each row must yield exactly n+1
                        // tokens, and any other count or a bad token reports that line.
                        nums[i] = Arrays.stream(l.split(" ")).mapToDouble(Double::parseDouble).toArray();
                        if (nums[i].length != n + 1) {
                            throw new NumberFormatException();
                        }
                    }

                } catch (Exception e) {
                    res = false;
                    errLine = l;
                }

                if (!res) {
                    // An empty file makes the first readLine return null, so errLine is null and n
                    // is still 0, which gives the empty-file message. A file that ends after the
                    // eps line gives null with n already set, which gives the missing-lines
                    // message.
                    if (errLine != null && ! errLine.isEmpty()) {
                        System.out.println("Формат файла неверный. Ошибка в строке:\n" + errLine);
                    } else if (n == 0) {
                        System.out.println("Файл пуст");
                    } else {
                        System.out.println("Формат файла неверный. В файле не хватает строк");
                    }
                } else {
                    mainFunction(n, nums, eps);
                }
            }

        }
    }

    public static int enterN(Scanner scanner) {
        System.out.println("Вводите размерность матрицы:");
        while (true) {
            try {
                // Lines that are not integers or are below 2 re-prompt, so this method returns
                // only n >= 2.
                int n = Integer.parseInt(scanner.nextLine());
                if (n >= 2) {
                    return n;
                } else {
                    System.out.println("Размерность матрицы должна быть 2 или больше. Повторите ввод:");
                }
            } catch (NumberFormatException e) {
                System.out.println("Введенная строка не является натуральным числом. Повторите ввод:");
            }
        }
    }

    public static double enterEps(Scanner scanner) {
        String input;
        double eps;
        System.out.println("Введите допустимую погрешность:");
        while (true) {
            input = scanner.nextLine();
            // A decimal comma is accepted, so 0,01 parses as 0.01. Zero and negative values
            // re-prompt.
            input = input.replace(',', '.');
            try {
                eps = Double.parseDouble(input);
                if (eps > 0) {
                    return eps;
                } else {
                    System.out.println("Допустимая погрешность должна быть положительной. Повторите ввод:");
                }
            } catch (NumberFormatException e) {
                System.out.println("Введенная строка не является числом. Повторите ввод:");
            }
        }
    }

    public static double[] enterCoefLine(Scanner scanner, int n) {
        String[] line;
        while (true) {
            line = scanner.nextLine().split(" ");
            // The token count is checked before parsing, so a line with the wrong count gets its
            // own message and is entered again.
            if (line.length != (n + 1)) {
                System.out.println("Число введенных чисел равно " + line.length + ". В строке должно быть " + n +
                        " коэффициентов и 1 свободный член. Повторите ввод этой строки:");
            } else {
                try {
                    return Arrays.stream(line).mapToDouble(Double::parseDouble).toArray();
                } catch (NumberFormatException e) {
                    System.out.println("В строке содержатся не числа. Повторите ввод этой строки:");
                }
            }
        }
    }

    public static String enterPath(Scanner scanner) {
        System.out.println("""
                Введите путь до файла.
                Структура файла должна быть такой:
                в 1 строке размерность(натуральное положительное число больше 1)
                во 2 строке допустимая погрешность(дробное число больше 0)
                коэффициенты матрицы построчно через пробел. Свободный член является самым последним числом в строке""");
        String path;
        while (true) {
            path = scanner.nextLine();
            File file = new File(path);
            // Only existence and not being a directory are checked. If opening the file later
            // fails, dataEntry throws an IOException up to main.
            if (file.exists() && !file.isDirectory()) {
                return path;
            } else {
                System.out.println("Файла по такому пути нет. Повторите ввод:");
            }
        }
    }
}
