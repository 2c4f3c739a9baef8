/*
 * Control shape backed by a Swing JButton. The public constructor takes explicit colors, font and
 * text; the package constructor reads them from the Presentable at the shape's indices. update
 * pulls the current text from the Presentable and sets it only when it changed. A button press
 * reaches actionPerformed, which calls fireChange, and action forwards to the Presentable's
 * executeShapeControlAction with the indices.
 */
package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.internal.support.EngineHelpers;

import java.awt.Color;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;

// 控制形状的按钮实现
public class ShapeButton extends ShapeControl implements ActionListener {
    private static final long serialVersionUID = 8471526751261391566L;

    // 按钮
    private JButton button = new JButton();

    public ShapeButton(Presentable host, boolean clickable, int x, int y, int width, int height, Color backgroundColor, Color textColor, Font font, String text) {

        // 设置传递的值和索引
        super(host, clickable, x, y, width, height);

        // 添加传递的参数
        applyBackground(button, backgroundColor);
        applyForeground(button, textColor);
        // The margin is worked out from the insets the button has after its colors are applied.
        adjustMargin();
        button.setFont(font);
        button.setText(text);
        // The shape registers itself, so each press ends in actionPerformed.
        button.addActionListener(this);
    }

    /**
     * 执行按钮的动作。
     */
    @Override
    public void action() {
        presentable.executeShapeControlAction(xIndex, yIndex);
    }

    @Override
    public JComponent getJComponent() {
        return button;
    }

    public void setText(Object value) {
        // The value is formatted to a string before it reaches the button.
        button.setText(EngineHelpers.formatValue(value));
    }

    public String getText() {
        return button.getText();
    }

    /**
     * 按Presentable提供的属性创建按钮。
     */
    ShapeButton(Presentable host, int xIndex, int yIndex) {
        super(host, xIndex, yIndex);

        // 设置颜色
        applyBackground(button, host.getShapeFillColor(xIndex, yIndex));
        applyForeground(button, host.getShapeLineColor(xIndex, yIndex));
        adjustMargin();

        // 设置字体和文字
        button.setFont(host.getShapeFont(xIndex, yIndex));
        // Text is formatted the same way as in setText and update.
        button.setText(EngineHelpers.formatValue(host.getShapeText(xIndex, yIndex)));

        button.addActionListener(this);
    }

    // 更新按钮文本
    @Override
    public void update() {

        String text = EngineHelpers.formatValue(presentable.getShapeText(xIndex, yIndex));

        // 文本变化时设置按钮值
        String oldText = button.getText();
        // Null-aware comparison: old "5" and new "5" skip setText, and both null also skip it.
        if (oldText == null ? text != null : !oldText.equals(text))
            button.setText(text);
    }

    // 使按钮四边的边距相同
    private void adjustMargin() {
        Insets insets = button.getInsets();
        // The smaller of top and left is used on all four sides, e.g. top 4 and left 14 give a
        // margin of 4 everywhere.
        int margin = Math.min(insets.top, insets.left);
        insets.set(margin, margin, margin, margin);
        button.setMargin(insets);
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        // The press is reported through fireChange; action is not called directly here.
        fireChange();
    }
}
