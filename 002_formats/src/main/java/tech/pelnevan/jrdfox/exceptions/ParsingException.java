package tech.pelnevan.jrdfox.exceptions;

/**
 * Thrown when a text cannot be parsed. The exception records the position of the token at which the parser
 * stood when the error was found (as published by the parser running in the current thread through
 * {@link #setCurrentPosition(int,int)}); the position is -1 if no parser is running.
 */
public class ParsingException extends JRDFoxException {
    private static final long serialVersionUID=4729310624127315097L;

    protected static final ThreadLocal<int[]> s_currentPosition=new ThreadLocal<>();

    protected final int m_line;
    protected final int m_column;

    public ParsingException(String message) {
        this(message,currentPosition()[0],currentPosition()[1]);
    }

    public ParsingException(String message,int line,int column) {
        super(line<0 ? message : message+" (line "+line+", column "+column+")");
        m_line=line;
        m_column=column;
    }

    public int getLine() {
        return m_line;
    }

    public int getColumn() {
        return m_column;
    }

    /**
     * Records the position of the current token of the parser running in this thread; a negative line clears it.
     */
    public static void setCurrentPosition(int line,int column) {
        if (line<0)
            s_currentPosition.remove();
        else
            s_currentPosition.set(new int[] { line,column });
    }

    protected static int[] currentPosition() {
        int[] position=s_currentPosition.get();
        return position==null ? new int[] { -1,-1 } : position;
    }

}
