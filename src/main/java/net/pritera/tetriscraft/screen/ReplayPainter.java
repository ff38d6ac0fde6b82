package net.pritera.tetriscraft.screen;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Draws replay text and cells: skin tokens with their skin, any other value as a filled colour. */
public final class ReplayPainter implements GameReplayScreen.Painter {
    private final TetrisLocalization localization;

    public ReplayPainter(TetrisLocalization localization) {
        this.localization = localization;
    }

    @Override
    public String text(String key) {
        return localization.text(key);
    }

    @Override
    public void drawCell(GuiGraphicsExtractor g, int x, int y, int unit, int typeId) {
        if (NeonBlockSkin.isToken(typeId)) NeonBlockSkin.draw(g, x, y, unit, typeId);
        else if (RetroBlockSkin.isToken(typeId)) RetroBlockSkin.draw(g, x, y, unit, typeId);
        else g.fill(x, y, x + unit, y + unit, typeId);
    }
}
