package abbi.io.abbisdk;

/**
 * One cell of the step grid (DecisionTreeLayout.cells): a step (StepElement) or a connector/blank
 * (TextValue). Connector lines drawn through a cell are added to it with addLine ("left",
 * "right", "horizontal", "vertical"...).
 */
public interface BaseModel {
    void addLine(String line);
}
