/* Stand-in for the maker's shz.ast library: only the members this project calls. */
package shz.ast;

import com.sun.tools.javac.tree.JCTree;
import com.sun.tools.javac.tree.TreeCopier;
import com.sun.tools.javac.tree.TreeMaker;
import com.sun.tools.javac.tree.TreeTranslator;
import com.sun.tools.javac.util.List;
import com.sun.tools.javac.util.ListBuffer;
import com.sun.tools.javac.util.Names;

import java.util.function.Function;

/**
 * Builds the statements and expressions of a method body from names written as text.
 */
public final class MethodHelp {
    private final TreeMaker treeMaker;
    private final Names     names;

    public MethodHelp(TreeMaker treeMaker, Names names) {
        this.treeMaker = treeMaker;
        this.names = names;
    }

    public JCTree.JCIdent ident(String name) {
        return treeMaker.Ident(names.fromString(name));
    }

    /**
     * "a.b.C" as a qualified name; "a.b.C.class" as a class literal
     */
    private JCTree.JCExpression expression(String dotted) {
        String[] parts = dotted.split("\\.");
        JCTree.JCExpression e = ident(parts[0]);
        for (int i = 1; i < parts.length; i++) {
            e = treeMaker.Select(e, parts[i].equals("class") ? names._class : names.fromString(parts[i]));
        }
        return e;
    }

    public JCTree.JCVariableDecl varDef(long flags, String name, String typeName, JCTree.JCExpression init) {
        return varDef(flags, name, expression(typeName), init);
    }

    public JCTree.JCVariableDecl varDef(long flags, String name, JCTree.JCExpression type, JCTree.JCExpression init) {
        // a copy, so that the declaration shares no node with the tree the type came from
        return treeMaker.VarDef(treeMaker.Modifiers(flags), names.fromString(name),
                new TreeCopier<Void>(treeMaker).copy(type), init);
    }

    public JCTree.JCMethodInvocation apply(String method, String[] args) {
        ListBuffer<JCTree.JCExpression> list = new ListBuffer<>();
        for (String arg : args) list.append(expression(arg));
        return apply(method, list.toList());
    }

    public JCTree.JCMethodInvocation apply(String method, List<JCTree.JCExpression> args) {
        return treeMaker.Apply(List.nil(), expression(method), args);
    }

    public JCTree.JCAssign assign(String name, JCTree.JCExpression value) {
        return treeMaker.Assign(ident(name), value);
    }

    public JCTree.JCBlock block(List<JCTree.JCStatement> statements) {
        return treeMaker.Block(0, statements);
    }

    /**
     * Appends the body's statements to out, each statement at any depth replaced by the function's
     * result; lambdas and classes declared inside are left as they are.
     */
    @SuppressWarnings("unchecked")
    public void visit(ListBuffer<JCTree.JCStatement> out, JCTree.JCBlock body, Function<JCTree.JCStatement, JCTree.JCStatement> func) {
        TreeTranslator translator = new TreeTranslator() {
            @Override
            public <T extends JCTree> T translate(T tree) {
                if (tree instanceof JCTree.JCLambda || tree instanceof JCTree.JCClassDecl) return tree;
                T result = super.translate(tree);
                // blocks stay blocks, as a try or a method holds them
                return result instanceof JCTree.JCStatement && !(result instanceof JCTree.JCBlock)
                        ? (T) func.apply((JCTree.JCStatement) result) : result;
            }
        };
        for (JCTree.JCStatement statement : body.stats) out.append(translator.translate(statement));
    }
}
