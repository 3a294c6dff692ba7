// Stand-in for the app's backend server's video renderer: it makes still-picture MP4s (the story's
// character over the background, with the uploaded audio) with Debian's ffmpeg. No animation.
'use strict';
const { spawn } = require('child_process');

const STILL = ['-loop', '1', '-framerate', '15'];
// Ends the still pictures with the audio (plain -shortest overshoots by the muxer's buffering).
const SHORTEST = ['-shortest', '-fflags', '+shortest', '-max_interleave_delta', '100M'];

function ffmpeg(job, args) {
  return new Promise((resolve, reject) => {
    const p = spawn('ffmpeg', ['-y', '-hide_banner', '-loglevel', 'error', ...args]);
    let err = '';
    p.stderr.on('data', d => { err += d; });
    job.proc = p;
    p.on('error', reject);
    p.on('close', code => {
      job.proc = null;
      if (code === 0) resolve();
      else reject(new Error(job.state === 'canceled' ? 'canceled' : `ffmpeg failed: ${err.trim().slice(-300)}`));
    });
  });
}

// inp: {bg, char, audio, pitch}. The character takes 60% of the height, bottom centre.
function movie(job, inp, w, h, out) {
  const fc = `[0:v]scale=${w}:${h}:force_original_aspect_ratio=increase,crop=${w}:${h},setsar=1[b];`
    + `[1:v]scale=-2:${Math.round(h * 0.6)}[c];[b][c]overlay=(W-w)/2:H-h,format=yuv420p[v]`;
  const af = inp.pitch > 0 && inp.pitch !== 1 ? ['-af', `rubberband=pitch=${inp.pitch}`] : [];
  return ffmpeg(job, [...STILL, '-i', inp.bg, ...STILL, '-i', inp.char, '-i', inp.audio,
    '-filter_complex', fc, '-map', '[v]', '-map', '2:a:0', ...af,
    '-c:v', 'libx264', '-preset', 'veryfast', '-tune', 'stillimage', '-c:a', 'aac', '-b:a', '96k',
    ...SHORTEST, '-movflags', '+faststart', out]);
}

// The transparent-mode mask: white where the character is opaque, black elsewhere.
function alpha(job, inp, w, h, out) {
  const fc = `color=black:s=${w}x${h}:r=15[k];[0:v]scale=-2:${Math.round(h * 0.6)},format=rgba,alphaextract,format=gray[a];`
    + '[k][a]overlay=(W-w)/2:H-h,format=yuv420p[v]';
  return ffmpeg(job, [...STILL, '-i', inp.char, '-i', inp.audio, '-filter_complex', fc,
    '-map', '[v]', '-map', '1:a:0', '-c:v', 'libx264', '-preset', 'veryfast', '-c:a', 'aac',
    ...SHORTEST, '-movflags', '+faststart', out]);
}

// One JPEG frame of a picture or movie, scaled to w x h.
function still(job, src, w, h, out) {
  return ffmpeg(job, ['-i', src, '-vf', `scale=${w}:${h}:force_original_aspect_ratio=increase,crop=${w}:${h}`,
    '-frames:v', '1', out]);
}

module.exports = { movie, alpha, still };
