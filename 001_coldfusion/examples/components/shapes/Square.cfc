component implements="Shape" {
    function init(side) {
        variables.side = side;
        return this;
    }
    function area() {
        return variables.side * variables.side;
    }
}
