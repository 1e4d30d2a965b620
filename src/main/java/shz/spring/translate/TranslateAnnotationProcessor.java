/*
 * Compile-time processor that rewrites method bodies so that every returned value is handed to
 * TranslateHandler before it is returned. process gathers elements marked Translate, GetMapping or
 * PostMapping. A TreeTranslator walks each element's tree, and visitMethodDef0 rebuilds the
 * qualifying methods using the treeMaker and methodHelp from the base processor. Returning false
 * leaves these annotations free for other processors.
 */
package shz.spring.translate;

import com.sun.source.tree.Tree;
import com.sun.tools.javac.code.Flags;
import com.sun.tools.javac.code.TypeTag;
import com.sun.tools.javac.tree.JCTree;
import com.sun.tools.javac.tree.TreeTranslator;
import com.sun.tools.javac.util.List;
import com.sun.tools.javac.util.ListBuffer;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.processing.RoundEnvironment;
import javax.lang.model.element.Element;
import javax.lang.model.element.TypeElement;
import javax.tools.Diagnostic;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;

import shz.ast.BaseAnnotationProcessor;
import shz.core.AccessibleHelp;
import shz.core.ToSet;
import shz.core.cl.ClassLoaderHelp;

public final class TranslateAnnotationProcessor extends BaseAnnotationProcessor {

	/**
	 * Spring GET and POST handler methods are covered as well as Translate types.
	 */
	public Set<String> getSupportedAnnotationTypes() {
		return ToSet.asSet(
			Translate.class.getCanonicalName(),
			GetMapping.class.getCanonicalName(),
			PostMapping.class.getCanonicalName()
		);
	}

	@Override
	public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment roundEnv) {
		// Rounds with errors and the final round only log a note; trees change only in a normal
		// round.
		if (roundEnv.errorRaised()) {
			messager.printMessage(Diagnostic.Kind.NOTE, "TranslateAnnotationProcessor:errorRaised");
		} else if (roundEnv.processingOver()) {
			messager.printMessage(Diagnostic.Kind.NOTE, "TranslateAnnotationProcessor:processingOver");
		} else {
			// The set merges an element that carries more than one of the annotations, so it is
			// walked once.
			Set<Element> elements = new HashSet<>();
			elements.addAll(roundEnv.getElementsAnnotatedWith(Translate.class));
			elements.addAll(roundEnv.getElementsAnnotatedWith(GetMapping.class));
			elements.addAll(roundEnv.getElementsAnnotatedWith(PostMapping.class));
			// A mapped method of a Translate type is reached twice, and is rewritten once.
			Set<JCTree.JCMethodDecl> rewritten = new HashSet<>();
			for (Element element : elements) {
				javacTrees.getTree(element).accept(new TreeTranslator() {
					@Override
					public void visitMethodDef(JCTree.JCMethodDecl jcMethodDecl) {
						// Constructors, and abstract or interface methods, which have no body, are left unchanged.
						if (jcMethodDecl.restype != null && jcMethodDecl.body != null && rewritten.add(jcMethodDecl)) {
							// Without an attributed return type there is no class name to load, so
							// the method is skipped.
							if (jcMethodDecl.restype.type != null) {
								String type = jcMethodDecl.restype.type.toString();
								Class<?> cls = ClassLoaderHelp.load(type);
								// Methods returning void or a type AccessibleHelp treats as common
								// keep their body.
								if (cls != Void.class && cls != void.class && !AccessibleHelp.isCommon(cls)) {
									// Inside a Translate type the empty text is passed, which
									// makes the handler skip its has check; otherwise the return
									// type text lets the handler first test whether that type can
									// hold annotated fields.
									visitMethodDef0(jcMethodDecl, element.getAnnotation(Translate.class) != null ? "" : type);
								}
							}
						}
						// Calling super also walks the body, including classes declared in it; the
						// rewritten set stops a second rewrite.
						super.visitMethodDef(jcMethodDecl);
					}
				});
			}
		}
		// Claiming nothing lets other processors still see these annotations.
		return false;
	}

	private void visitMethodDef0(JCTree.JCMethodDecl jcMethodDecl, String type) {
		// Generated nodes take the method's source position.
		treeMaker.pos = jcMethodDecl.pos;
		// The new body first declares translateHandler$_, fetched from BeanContainer, and
		// result$_, of the return type and set to null; the visited statements follow.
		ListBuffer<JCTree.JCStatement> statements = new ListBuffer<>();
		//创建变量
		statements.append(methodHelp.varDef(Flags.PARAMETER,
			"translateHandler$_",
			"shz.spring.translate.TranslateHandler",
			methodHelp.apply("shz.spring.BeanContainer.get", new String[]{"shz.spring.translate.TranslateHandler.class"})));
		statements.append(methodHelp.varDef(Flags.PARAMETER,
			"result$_",
			jcMethodDecl.restype,
			treeMaker.Literal(TypeTag.BOT, null)));
		//方法体转化
		methodHelp.visit(statements, jcMethodDecl.body, stat -> {
			// A statement such as return user; becomes { result$_ = user;
			// translateHandler$_.translate("pkg.User", result$_); return result$_; }, so the
			// caller gets the same object after its fields are filled.
			if (stat.getKind() == Tree.Kind.RETURN) {
				JCTree.JCReturn jcReturn = (JCTree.JCReturn) stat;
				return methodHelp.block(List.of(
					treeMaker.Exec(methodHelp.assign("result$_", jcReturn.expr)),
					treeMaker.Exec(methodHelp.apply("translateHandler$_.translate",
						List.of(treeMaker.Literal(type), methodHelp.ident("result$_")))),
					treeMaker.Return(methodHelp.ident("result$_"))));
			}
			return stat;
		});
		// The old body's flags are kept while its statements are replaced by the list built above.
		jcMethodDecl.body = treeMaker.Block(jcMethodDecl.body.flags, statements.toList());
	}

}
