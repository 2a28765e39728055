/*
 * Chooses the model class for a printer number. Each model class exposes a static modelIds array;
 * createPrinter tests them in a fixed order and constructs the first model whose array holds the
 * number, passing the connection along. The order matters only when two arrays share a number, in
 * which case the earlier line wins. A null result means the number is unknown, and the caller
 * decides what to do then.
 */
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
        // Tested top to bottom; a new model needs its own line here, placed above any model that
        // shares a number it should take.
        if (holds(CustomKpm216h200Printer.modelIds, id)) return new CustomKpm216h200Printer(id, config);
        if (holds(CustomKpm216h300Printer.modelIds, id)) return new CustomKpm216h300Printer(id, config);
        if (holds(CustomKpm216hii200Printer.modelIds, id)) return new CustomKpm216hii200Printer(id, config);
        if (holds(CustomKpm216hii300Printer.modelIds, id)) return new CustomKpm216hii300Printer(id, config);
        if (holds(CustomKubePrinter.modelIds, id)) return new CustomKubePrinter(id, config);
        if (holds(CustomKubeScanner.modelIds, id)) return new CustomKubeScanner(id, config);
        if (holds(CustomKubeScannerIII.modelIds, id)) return new CustomKubeScannerIII(id, config);
        if (holds(CustomModus3.modelIds, id)) return new CustomModus3(id, config);
        if (holds(CustomMpRanger.modelIds, id)) return new CustomMpRanger(id, config);
        if (holds(Modus3xPrinter.modelIds, id)) return new Modus3xPrinter(id, config);
        if (holds(Modus8Printer.modelIds, id)) return new Modus8Printer(id, config);
        if (holds(My3Printer.modelIds, id)) return new My3Printer(id, config);
        if (holds(MyPrinterModel.modelIds, id)) return new MyPrinterModel(id, config);
        if (holds(P3Printer.modelIds, id)) return new P3Printer(id, config);
        if (holds(Plus2Printer.modelIds, id)) return new Plus2Printer(id, config);
        if (holds(Plus4Printer.modelIds, id)) return new Plus4Printer(id, config);
        if (holds(Q1Q3Printer.modelIds, id)) return new Q1Q3Printer(id, config);
        if (holds(SPrintPrinter.modelIds, id)) return new SPrintPrinter(id, config);
        if (holds(Tg02hPrinter.modelIds, id)) return new Tg02hPrinter(id, config);
        if (holds(Tg1260hPrinter.modelIds, id)) return new Tg1260hPrinter(id, config);
        if (holds(Tg2460hEjPrinter.modelIds, id)) return new Tg2460hEjPrinter(id, config);
        if (holds(Tg2460hPrinter.modelIds, id)) return new Tg2460hPrinter(id, config);
        // Reached only when no list holds the number.
        return null;
    }

    private static boolean holds(int[] ids, int id)
    {
        // Linear scan; an empty id array never matches.
        for (int candidate : ids)
        {
            if (candidate == id) return true;
        }
        return false;
    }
}
