interface {
    function area();
    function describe() {
        return "a shape of area " & area();
    }
}
