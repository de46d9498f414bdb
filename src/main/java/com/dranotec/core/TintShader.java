/*
 * Recolours its parent's sprite drawing with a GLSL program that all instances share. The first
 * instance joins the vertex and fragment line arrays into source text, compiles one static
 * ShaderProgram, logs whether it compiled, and keeps libGDX's default SpriteBatch shader for
 * restoring later. On a draw_start from the parent while enabled and with a non-zero tint alpha,
 * it installs the tint shader on Engine.batch and sets the uniforms. It then draws the parent with
 * event listening switched off and switches back to the default shader. Each step advances the
 * tint colour by dt scaled by fade_speed.
 */
package com.dranotec.core;

import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;

public final class TintShader extends BoltObject {
	/**
	 * Put back on Engine.batch after every tinted draw.
	 */
	private static ShaderProgram default_shader;
	public  BoltColor tint;
	/**
	 * Passes the vertex colour and texture coordinate through unchanged and transforms the
	 * position by u_projTrans.
	 */
	private String[] vertex_shader_lines = {
		"attribute vec4 a_color;",
		"attribute vec3 a_position;",
		"attribute vec2 a_texCoord0;",

		"uniform mat4 u_projTrans;",
		
		"varying vec4 v_color;",
		"varying vec2 v_texCoord0;",
		
		"void main() {",
			"\tv_color = a_color;",
			"\tv_texCoord0 = a_texCoord0;",
			"\tgl_Position = u_projTrans * vec4(a_position, 1.0);",
		"}"
	};
	/**
	 * Fragment stage: in replace mode each RGB channel is lerped from the texel toward the tint by
	 * a; otherwise the texel is converted to HSL (index 0 hue in 0 to 1, 1 saturation, 2
	 * lightness), given the tint's hue, and converted back. That result is optionally turned into
	 * grey by luma weights, multiplied by mul_r/g/b, lerped from the original by a, and given
	 * texel alpha times obj_a. For example, a 0.5 with original r 0.2 and target r 0.8 gives 0.5.
	 */
	private String[] fragment_shader_lines = {
		// LINEAR INTERPOLATION
		
		"#ifdef GL_ES",
		"precision mediump float;",
		"#endif",
		"float lerp(float start, float end, float value) {",
			"return ((1.0 - value) * start) + (value * end);",
		"}",
		
		// RGBA TO HSLA
		
		"vec4 RGBAToHSLA(vec4 my_in) {",
			"\tfloat maximum = max(my_in.r, my_in.g);",
			"\tmaximum = max(maximum, my_in.b);",
			"\tfloat minimum = min(my_in.r, my_in.g);",
			"\tminimum = min(minimum, my_in.b);",

			"\tvec4 my_out;",
			"\tmy_out[0] = (maximum + minimum) / 2.0;",
			"\tmy_out[1] = my_out[0];",
			"\tmy_out[2] = my_out[0];",
			"\tmy_out[3] = my_in.a;",

			"\tif(maximum == minimum) {",
				"\t\tmy_out[0] = my_out[1] = 0.0;",
			"\t} else {",
				"\t\tfloat d = maximum - minimum;",
				"\t\tmy_out[1] = my_out[2] > 0.5 ? d / (2.0 - maximum - minimum) : d / (maximum + minimum);",
				"\t\tif(maximum == my_in.r) my_out[0] = (my_in.g - my_in.b) / d + (my_in.g < my_in.b ? 6.0 : 0.0);",
				"\t\tif(maximum == my_in.g) my_out[0] = (my_in.b - my_in.r) / d + 2.0;",
				"\t\tif(maximum == my_in.b) my_out[0] = (my_in.r - my_in.g) / d + 4.0;",
				"\t\tmy_out[0] /= 6.0;",
			"\t}",
			"\treturn my_out;",
		"}",

		// HSLA TO RGBA

		"float hueToRGB(float p, float q, float t) {",
			"\tif(t < 0.0) t += 1.0;",
			"\tif(t > 1.0) t -= 1.0;",
			"\tif(t < 1.0 / 6.0) return p + (q - p) * 6.0 * t;",
			"\tif(t < .5) return q;",
			"\tif(t < 2.0 / 3.0) return p + (q - p) * (2.0 / 3.0 - t) * 6.0;",
			"\treturn p;",
		"}",
		
		"vec4 HSLAToRGBA(vec4 my_in) {",
			"\tvec4 my_out;",
			"\tmy_out.a = my_in.a;",
			"\tif(my_in[1] == 0.0) {",
				"\t\tmy_out.r = my_out.g = my_out.b = my_in[2];",
			"\t} else {",
				"\t\tfloat q = my_in[2] < 0.5 ? my_in[2] * (1.0 + my_in[1]) : my_in[2] + my_in[1] - my_in[2] * my_in[1];",
				"\t\tfloat p = 2.0 * my_in[2] - q;",
				"\t\tmy_out.r = hueToRGB(p, q, my_in[0] + 1.0 / 3.0);",
				"\t\tmy_out.g = hueToRGB(p, q, my_in[0]);",
				"\t\tmy_out.b = hueToRGB(p, q, my_in[0] - 1.0 / 3.0);",
			"\t}",
			"\treturn my_out;",
		"}",

		"varying vec4 v_color;",
		"varying vec2 v_texCoord0;",
		"uniform sampler2D u_texture;",
		"uniform float r;",
		"uniform float g;",
		"uniform float b;",
		"uniform float a;",
		"uniform float obj_a;",
		"uniform float mul_r;",
		"uniform float mul_g;",
		"uniform float mul_b;",
		"uniform int grayscale;",
		"uniform int replace;",

		"void main() {",
			"\tvec4 original_color = texture2D(u_texture, v_texCoord0);",
			"\tif(replace != 0) {",
				"\t\tgl_FragColor = vec4(lerp(original_color.r, r, a), lerp(original_color.g, g, a), lerp(original_color.b, b, a), original_color.a);",
			"\t} else {",
				"\t\tvec4 original_hsla = RGBAToHSLA(original_color);",
				"\t\tvec4 tint_hsla = RGBAToHSLA(vec4(r, g, b, a));",
				"\t\toriginal_hsla[0] = tint_hsla[0];",
				"\t\tvec4 target_color = HSLAToRGBA(original_hsla);",
				"\t\tif(grayscale != 0) {",
					"\t\t\tfloat gray = dot(target_color.rgb, vec3(0.299, 0.587, 0.114));",
					"\t\t\ttarget_color.r = target_color.g = target_color.b = gray;",
				"\t\t}",
				"\t\ttarget_color.r *= mul_r;",
				"\t\ttarget_color.g *= mul_g;",
				"\t\ttarget_color.b *= mul_b;",
				"\t\tgl_FragColor = vec4(lerp(original_color.r, target_color.r, a), lerp(original_color.g, target_color.g, a), lerp(original_color.b, target_color.b, a), original_color.a * obj_a);",
			"\t}",
		"}"
	};
	/**
	 * Built once and shared by every instance.
	 */
	private static String vertex, fragment;
	private static ShaderProgram tint_shader;
	private static boolean tint_ready;
	private boolean enabled = true;
	/**
	 * mr, mg and mb become the mul_r/g/b channel multipliers; fade_speed scales the dt passed to
	 * tint.update.
	 */
	private float mr = 1.0f, mg = 1.0f, mb = 1.0f, fade_speed = 1.0f;
	private boolean grayscale = false;
	public boolean replace = false;

	// the shared shaders are built only once
	private static boolean init2 = false;

	private TintShader(String name) {
		super(name);

		// Static guard so only the first construction joins the sources and compiles the program.
		if(!init2) {
			init2 = true;

			TintShader.vertex = "";
			for(int i = 0; i < this.vertex_shader_lines.length; i++) {
				// Each line gets a newline so that preprocessor lines such as #ifdef stay on their
				// own lines.
				TintShader.vertex += this.vertex_shader_lines[i] + "\n";
			}

			TintShader.fragment = "";
			for(int i = 0; i < this.fragment_shader_lines.length; i++) {
				TintShader.fragment += this.fragment_shader_lines[i] + "\n";
			}

			TintShader.tint_shader = new ShaderProgram(TintShader.vertex, TintShader.fragment);
			Log.log("Tint shader compiled: " + TintShader.tint_shader.isCompiled());
			Log.log(TintShader.tint_shader.getLog());
			TintShader.tint_shader.isCompiled();

			// The default shader is created only once, the first time it is needed.
			if(TintShader.default_shader == null) {
				TintShader.default_shader = SpriteBatch.createDefaultShader();
			}
		}

		this.tint = new BoltColor(1.0f, 1.0f, 1.0f, 1.0f);
	}

	public TintShader(float red, float green, float blue, float alpha) {
		this("CTintShader");
		this.tint.setColor(red, green, blue, alpha);
	}

	public final void initialize() {
		if(this.initialized) {
			return;
		}

		super.initialize();

		this.parent.throwEventsToComponents = true;
		((DrawableObject) this.parent).handleDrawEvent = true;
		((DrawableObject) this.parent).needsShaderPass = true;
	}

	public final void handleEvent(Event event) {
		if(event.source == this.parent && event.message.equals("draw_start")) {
			if(this.enabled) {
				// Zero tint alpha returns at once, so nothing is drawn here and the base handler
				// is skipped as well.
				if(this.tint.alpha == 0) {
					return;
				}
				
				DrawableObject parent = (DrawableObject) this.parent;

				Engine.batch.setShader(TintShader.tint_shader);
				// The program is bound before its uniforms are set.
				TintShader.tint_shader.begin();
				TintShader.tint_shader.setUniformf("r", this.tint.red);
				TintShader.tint_shader.setUniformf("g", this.tint.green);
				TintShader.tint_shader.setUniformf("b", this.tint.blue);
				TintShader.tint_shader.setUniformf("a", this.tint.alpha);
				TintShader.tint_shader.setUniformf("obj_a", parent.color.alpha);
				TintShader.tint_shader.setUniformf("mul_r", this.mr);
				TintShader.tint_shader.setUniformf("mul_g", this.mg);
				TintShader.tint_shader.setUniformf("mul_b", this.mb);
				// Sent as 0 here, so the shader's grey branch stays off.
				TintShader.tint_shader.setUniformi("grayscale", 0);
				// Selects the plain lerp-toward-tint branch of the fragment shader.
				TintShader.tint_shader.setUniformi("replace", this.replace ? 1 : 0);

				this.enableEventListening = false;
				parent.draw(Engine.getCamera(((DrawableObject) parent.getRoot()).cameraId));
				this.enableEventListening = true;

				Engine.batch.setShader(default_shader);

				event.data = true;
				event.markDirty();
			}
		} else if(event.message.equals("draw_finish")) {
			event.markDirty();
		}

		if(!event.isConsumed()) {
			super.handleEvent(event);
		}
	}

	public final void step(float dt) {
		super.step(dt);
		// E.g. dt 0.016 with fade_speed 2 advances the tint by 0.032.
		this.tint.update(dt * this.fade_speed);
	}
}
