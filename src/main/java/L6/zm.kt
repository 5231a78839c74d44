/*
 * Resolves a JSON template by checking which concrete subtype of Im it is. It then passes the
 * context, the template's own `a` and the data to the `value` of a field of the constructor
 * argument that belongs to that subtype. The parsed result is wrapped in the wm subtype that pairs
 * with it.
 */
package L6

import com.yandex.div.serialization.ParsingContext
import com.yandex.div.serialization.TemplateResolver

import org.json.JSONObject

// Resolves each template variant with the matching parser held by the component.
class zm(val a: Ao) : TemplateResolver<JSONObject, Im, wm> {

    /**
     * Delegates unchanged to `a`, which does the dispatch.
     */
    override fun resolve(context: ParsingContext, template: Im, data: JSONObject): wm {
        return a(context, template, data)
    }

    fun a(context: ParsingContext, template: Im, data: JSONObject): wm {
        // There is no else branch, so this expression compiles only because these eight cases
        // cover every subtype of Im; a new subtype needs its own branch here.
        return when (template) {
            is Gm -> um(a.ca.value.a(context, template.a, data))
            is Em -> sm(a.K9.value.a(context, template.a, data))
            is Fm -> tm(a.Q9.value.a(context, template.a, data))
            is Cm -> qm(a.o.value.a(context, template.a, data))
            is Bm -> pm(a.i.value.a(context, template.a, data))
            is Hm -> vm(a.ia.value.a(context, template.a, data))
            is Dm -> rm(a.A.value.a(context, template.a, data))
            is Am -> om(a.c.value.a(context, template.a, data))
        }
    }
}
