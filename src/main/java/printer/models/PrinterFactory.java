package printer.models;

import bluetooth.PrinterConfig;

/**
 * Builds the model class for the number a printer reports: the model whose id list holds it.
 */
public final class PrinterFactory
{
    private PrinterFactory()
    {
    }

    /** The model for this number on this connection, or null when no model holds it. */
    public static PrinterBase createPrinter(int id, PrinterConfig config)
    {
        if (holds(CustomKpm216h200Printer.commandPrefix, id)) return new CustomKpm216h200Printer(id, config);
        if (holds(CustomKpm216h300Printer.commandPrefix, id)) return new CustomKpm216h300Printer(id, config);
        if (holds(CustomKpm216hii200Printer.commandPrefix, id)) return new CustomKpm216hii200Printer(id, config);
        if (holds(CustomKpm216hii300Printer.commandPrefix, id)) return new CustomKpm216hii300Printer(id, config);
        if (holds(CustomKubePrinter.commandPrefix, id)) return new CustomKubePrinter(id, config);
        if (holds(CustomKubeScanner.commandPrefix, id)) return new CustomKubeScanner(id, config);
        if (holds(CustomKubeScannerIII.commandPrefix, id)) return new CustomKubeScannerIII(id, config);
        if (holds(CustomModus3.commandPrefix, id)) return new CustomModus3(id, config);
        if (holds(CustomMpRanger.commandPrefix, id)) return new CustomMpRanger(id, config);
        if (holds(Modus3xPrinter.modelSignature, id)) return new Modus3xPrinter(id, config);
        if (holds(Modus8Printer.modelSignature, id)) return new Modus8Printer(id, config);
        if (holds(My3Printer.modelSignature, id)) return new My3Printer(id, config);
        if (holds(MyPrinterModel.modelSignature, id)) return new MyPrinterModel(id, config);
        if (holds(P3Printer.modelSignature, id)) return new P3Printer(id, config);
        if (holds(Plus2Printer.modelSignature, id)) return new Plus2Printer(id, config);
        if (holds(Plus4Printer.modelSignature, id)) return new Plus4Printer(id, config);
        if (holds(Q1Q3Printer.modelSignature, id)) return new Q1Q3Printer(id, config);
        if (holds(SPrintPrinter.statusSelectors, id)) return new SPrintPrinter(id, config);
        if (holds(Tg02hPrinter.modelSignature, id)) return new Tg02hPrinter(id, config);
        if (holds(Tg1260hPrinter.modelSignature, id)) return new Tg1260hPrinter(id, config);
        if (holds(Tg2460hEjPrinter.modelSignature, id)) return new Tg2460hEjPrinter(id, config);
        if (holds(Tg2460hPrinter.modelSignature, id)) return new Tg2460hPrinter(id, config);
        return null;
    }

    private static boolean holds(int[] ids, int id)
    {
        for (int candidate : ids)
        {
            if (candidate == id) return true;
        }
        return false;
    }
}
